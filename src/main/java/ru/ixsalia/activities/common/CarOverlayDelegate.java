/*
 * Keeps one ground overlay per vehicle on a Google map, keyed by registration number, and moves
 * them to follow each new batch of positions. drawCars first drops overlays for vehicles missing
 * from the batch. It then fades in a new overlay for an unseen vehicle, or animates an existing
 * one toward its new point and heading. The duration of each move is derived from the time since
 * that vehicle's previous update, kept in prevPointTimes. Nothing is drawn until setMapController
 * supplies a map, and onCameraMove rescales every overlay when the zoom changes.
 */
package ru.ixsalia.activities.common;

import android.animation.ValueAnimator;

import com.annimon.stream.Stream;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ixsalia.R;
import ru.ixsalia.map.MapOverlayUtils;
import ru.ixsalia.structures.TransportInfo;

import timber.log.Timber;

public class CarOverlayDelegate implements GoogleMap.OnCameraMoveListener {

    /**
     * The running position animator per vehicle; it is cancelled before a replacement starts so
     * two animators never set the same overlay's position at once.
     */
    private final Map<String, ValueAnimator> animators = new HashMap<>();
    private final Map<String, GroundOverlay> overlays = new HashMap<>();
    /**
     * Wall-clock time of the last update per vehicle, used to size the next move's duration.
     */
    private final Map<String, Long> prevPointTimes = new HashMap<>();
    private GoogleMap mapController;
    /**
     * Starts at -1, which no real zoom level equals, so the first camera move always rescales the
     * overlays.
     */
    private float prevZoomLevel = -1;

    public void setMapController(GoogleMap mapController) {
        this.mapController = mapController;
    }

    /**
     * Accepts a loosely typed map: keys are ignored and any value that is not a TransportInfo is
     * skipped without notice.
     */
    public void drawCars(HashMap<String,Object> cars) {
        if (cars == null) {
            return;
        }
        List<TransportInfo> transportInfos = new ArrayList<>();
        for (Map.Entry<String, Object> car : cars.entrySet()) {
            if (car.getValue() instanceof TransportInfo) {
                transportInfos.add((TransportInfo) car.getValue());
            }
        }
        drawCars(transportInfos);
    }

    public void drawCars(Collection<TransportInfo> cars) {
        if (mapController == null) {
            Timber.w("Map controller not set");
            return;
        }

        // Removal runs first so vehicles absent from this batch lose their overlays before the
        // remaining ones are updated.
        cleanUpRemovedCars(cars);
        final float zoom = getCurrentZoom();
        final float dimension = MapOverlayUtils.carOverlayDimension(zoom);
        final long now = System.currentTimeMillis();

        for (TransportInfo info : cars) {
            if (overlays.containsKey(info.getRegNum())) {
                GroundOverlay overlay = overlays.get(info.getRegNum());
                overlay.setDimensions(dimension, dimension);

                ValueAnimator prevAnimator = animators.get(info.getRegNum());
                if (prevAnimator != null) {
                    prevAnimator.cancel();
                    animators.remove(info.getRegNum());
                }
                Long prevPointTime = prevPointTimes.get(info.getRegNum());
                // The move lasts 20% longer than the gap between updates: a vehicle last updated
                // 10 000 ms ago gets 12 000 ms; with no recorded time the fixed 12 000 ms is used.
                long animationDuration = prevPointTime == null ? 12_000 : (long) ((now - prevPointTime) * 1.2f);
                prevPointTimes.put(info.getRegNum(), now);
                startNewAnimator(info, overlay, animationDuration);
            } else {
                // The heading is obtained by converting the direction to text and parsing it back
                // as a Float.
                final Float bearing = Float.valueOf(info.getDirection().toString());

                GroundOverlay overlay = mapController.addGroundOverlay(MapOverlayUtils.createCarOverlay(R.drawable.car2, bearing, dimension, info.getLat(), info.getLon()));
                // A new overlay starts fully transparent, and the animator below takes it to
                // opaque over 750 ms.
                overlay.setTransparency(1f);
                ValueAnimator anim = ValueAnimator.ofFloat(1f, 0f);
                anim.setDuration(750);
                anim.addUpdateListener(valueAnimator -> overlay.setTransparency((Float) valueAnimator.getAnimatedValue()));
                anim.start();
                overlays.put(info.getRegNum(), overlay);
                prevPointTimes.put(info.getRegNum(), now);
            }
        }
    }

    private void startNewAnimator(TransportInfo info, GroundOverlay overlay, long animationDuration) {
        startBearingAnimator(info, overlay);
        ValueAnimator animator = startLocationAnimator(info, overlay, animationDuration);
        animators.put(info.getRegNum(), animator);
        animator.start();
    }

    /**
     * Interpolates latitude and longitude linearly from the overlay's current position, which may
     * be partway through a cancelled move, to the target: at fraction 0.5 between latitudes 55.0
     * and 55.2 it sets 55.1.
     */
    private ValueAnimator startLocationAnimator(TransportInfo info, GroundOverlay overlay, long duration) {
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        LatLng sourcePoint = overlay.getPosition();
        LatLng targetPoint = new LatLng(info.getLat(), info.getLon());
        anim.setDuration(duration);
        anim.addUpdateListener(valueAnimator -> {
            float fraction = valueAnimator.getAnimatedFraction();
            overlay.setPosition(new LatLng(
                    sourcePoint.latitude + fraction * (targetPoint.latitude - sourcePoint.latitude),
                    sourcePoint.longitude + fraction * (targetPoint.longitude - sourcePoint.longitude)
            ));
        });
        return anim;
    }

    /**
     * The reported direction is offset by 90 degrees before use; turns smaller than 5 degrees are
     * applied at once instead of animated.
     */
    private void startBearingAnimator(TransportInfo info, GroundOverlay overlay) {
        float oldBearing = overlay.getBearing() % 360;
        float newBearing = (float) (info.getDirection() + 90) % 360;
        // The shorter way round, within -180..180: from 355 to 5 is a turn of 10, not of -350.
        float turn = ((newBearing - oldBearing) % 360 + 540) % 360 - 180;
        // Java's % keeps the sign of the dividend, hence the +540: going from 350 to 20,
        // (20-350)%360 is -330, +540 gives 210, %360 stays 210, and -180 leaves a turn of 30.
        if (Math.abs(turn) < 5) {
            overlay.setBearing(newBearing);
            return;
        }

        ValueAnimator bearingAnimator = ValueAnimator.ofFloat(0f, 1f);
        bearingAnimator.setDuration(1000);
        bearingAnimator.addUpdateListener(valueAnimator -> {
            float fraction = valueAnimator.getAnimatedFraction();
            overlay.setBearing(oldBearing + fraction * turn);
        });
        bearingAnimator.start();
    }

    /**
     * Every registration number that has an overlay but is missing from carList loses its overlay
     * from the map and from both maps, and its animator is cancelled; an empty list removes every
     * overlay.
     */
    private void cleanUpRemovedCars(Collection<TransportInfo> carList) {
        List<String> currentCarsIds = Stream.of(carList)
                .map(TransportInfo::getRegNum)
                .toList();
        Set<String> carsToRemove = new HashSet<>(overlays.keySet());
        carsToRemove.removeAll(currentCarsIds);
        for (String carId : carsToRemove) {
            overlays.get(carId).remove();
            overlays.remove(carId);
            ValueAnimator animator = animators.get(carId);
            if (animator != null) {
                animator.cancel();
                animators.remove(carId);
            }
        }
    }

    @Override
    public void onCameraMove() {
        float zoom = getCurrentZoom();
        // Exact float comparison: sizes are recomputed only when the zoom actually differs from
        // the last one handled.
        if (zoom != prevZoomLevel) {
            float dimension = MapOverlayUtils.carOverlayDimension(zoom);
            for (GroundOverlay value : overlays.values()) {
                value.setDimensions(dimension, dimension);
            }
            prevZoomLevel = zoom;
        }
    }

    private float getCurrentZoom() {
        // Falls back to zoom 17 when no map is set, so a size can still be computed.
        return mapController == null ? 17f : mapController.getCameraPosition().zoom;
    }

}
