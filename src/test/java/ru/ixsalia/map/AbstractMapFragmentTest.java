package ru.ixsalia.map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.maps.MapView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.ixsalia.R;
import ru.ixsalia.activities.MainActivity;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.MainScreenSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

/** The map's lifecycle in MainActivity: its location updates and its MapView. */
@RunWith(RobolectricTestRunner.class)
public class AbstractMapFragmentTest {

    @Rule
    public final StandInServer server = new StandInServer();
    @Rule
    public final Screens screens = new Screens();

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
    }

    /** The map is paused or resumed as the permission dialog in front of it does. */
    private static void moveTo(MainActivity activity, Fragment map, Lifecycle.State state) {
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(map, state).commitNow();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void updatesStartedByTheGrantAndByTheResumeBothStopAtPause() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        MainActivity activity = screens.open(MainActivity.class, null);
        ShadowLooper.idleMainLooper();
        Fragment map = MainScreenSupport.shownFragment(activity);

        // The map asked for the permissions; the user grants them in the dialog over the paused map.
        moveTo(activity, map, Lifecycle.State.STARTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        map.onRequestPermissionsResult(AbstractMapFragment.LOCATION_PERMISSION_REQUEST_CODE, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        moveTo(activity, map, Lifecycle.State.RESUMED);
        moveTo(activity, map, Lifecycle.State.STARTED);

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void theMapViewLeftForADrawerPageIsDestroyed() {
        MainActivity activity = MainScreenSupport.startMainScreen(screens);
        MapView mapView = activity.findViewById(R.id.map);

        MainScreenSupport.pickDrawerItem(activity, R.id.nav_profile);

        // A destroyed MapView hands out its map no more.
        AtomicBoolean ready = new AtomicBoolean();
        mapView.getMapAsync(googleMap -> ready.set(true));
        ShadowLooper.idleMainLooper();
        assertFalse(ready.get());
    }
}
