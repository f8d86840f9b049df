package ru.ixsalia.activities.common;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import ru.ixsalia.structures.TransportInfo;

/** A car's overlay on the map following the directions the server reports for it. */
@RunWith(RobolectricTestRunner.class)
public class CarOverlayDelegateTest {

    private static TransportInfo car(double direction) {
        return new TransportInfo("А123ВС78", 59.9343, 30.3351, direction, 0, 0.0, null);
    }

    @Test
    public void aSmallTurnAcrossNorthIsTakenAtOnce() {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        new MapView(RuntimeEnvironment.getApplication()).getMapAsync(map::set);
        ShadowLooper.idleMainLooper();
        CarOverlayDelegate delegate = new CarOverlayDelegate();
        delegate.setMapController(map.get());

        // The overlay's bearing is the direction plus 90: from 358 to 1, a turn of 3 degrees.
        delegate.drawCars(Collections.singletonList(car(268)));
        delegate.drawCars(Collections.singletonList(car(271)));

        assertEquals(1f, map.get().getGroundOverlays().get(0).getBearing(), 0.01f);
    }
}
