// Stand-in for Google Maps' GoogleMap (play-services-maps, not usable off a device). It draws nothing:
// it keeps the camera position (zoom held within the min/max preferences) and the markers, ground
// overlays and polylines on the map. Each camera move or animation takes effect at once and then
// calls the move listener and the idle listener, posted on the main looper as a real map reports
// them later, unless its view was destroyed meanwhile; a finger dragging its MapView moves the
// camera too (drag). getMarkers/getGroundOverlays/getPolylines are read-only snapshots for tests.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private float minZoom = 2;
    private float maxZoom = 21;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), minZoom);
    private OnCameraMoveListener onCameraMoveListener;
    // Kept for the app; never called, because a move here is never interrupted.
    private OnCameraMoveCanceledListener onCameraMoveCanceledListener;
    private OnCameraIdleListener onCameraIdleListener;
    private boolean destroyed;

    GoogleMap() {
    }

    /** Its view is gone: no listener is called any more. */
    void destroy() {
        destroyed = true;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        onCameraMoveCanceledListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        maxZoom = Math.max(maxZoom, zoom);
        cameraPosition = new CameraPosition(cameraPosition.target, clampZoom(cameraPosition.zoom));
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        minZoom = Math.min(minZoom, zoom);
        cameraPosition = new CameraPosition(cameraPosition.target, clampZoom(cameraPosition.zoom));
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.apply(cameraPosition);
        cameraPosition = new CameraPosition(position.target, clampZoom(position.zoom));
        reportMove(true);
    }

    /** Posts the move listener's call, and the idle listener's after it when the move is over. */
    private void reportMove(boolean over) {
        mainHandler.post(() -> {
            if (!destroyed && onCameraMoveListener != null) {
                onCameraMoveListener.onCameraMove();
            }
            if (!destroyed && over && onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    /**
     * A finger on the map moved by dx, dy pixels (density pixels a dp; the world is 256 dp wide at
     * zoom 0, in Mercator projection): the target moves so that the point under the finger stays
     * under it. The move listener is called, and the idle listener once the finger is lifted.
     */
    void drag(float dx, float dy, float density, boolean lifted) {
        double world = 256 * density * Math.pow(2, cameraPosition.zoom);
        double x = (cameraPosition.target.longitude / 360 + 0.5) * world - dx;
        double y = (0.5 - CameraUpdate.mercatorY(cameraPosition.target.latitude) / (2 * Math.PI)) * world - dy;
        LatLng target = new LatLng(Math.toDegrees(Math.atan(Math.sinh((0.5 - y / world) * 2 * Math.PI))),
                (x / world - 0.5) * 360);
        cameraPosition = new CameraPosition(target, cameraPosition.zoom);
        reportMove(lifted);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public List<GroundOverlay> getGroundOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(groundOverlays));
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    private float clampZoom(float zoom) {
        return Math.max(minZoom, Math.min(maxZoom, zoom));
    }
}
