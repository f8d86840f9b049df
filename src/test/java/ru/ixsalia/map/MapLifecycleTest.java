package ru.ixsalia.map;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.maps.MapView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.ixsalia.R;
import ru.ixsalia.activities.MainActivity;
import ru.ixsalia.activities.MapAddressActivity;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.MainScreenSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

/** The maps' lifecycle (AbstractMapFragment in MainActivity, AbstractMapActivity): location updates, MapView. */
@RunWith(RobolectricTestRunner.class)
public class MapLifecycleTest {

    /**
     * The two permissions are in the same order as GRANTED, so each result lines up with its
     * permission in onRequestPermissionsResult.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    @Rule
    public final StandInServer server = new StandInServer();
    @Rule
    public final Screens screens = new Screens();

    /**
     * JUnit runs the rules' before() ahead of this, so the server is already up when signIn sends
     * its requests.
     */
    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
    }

    /** The map is paused or resumed as the permission dialog in front of it does. */
    private static void moveTo(MainActivity activity, Fragment map, Lifecycle.State state) {
        // setMaxLifecycle caps the fragment's state while the activity stays resumed, and
        // commitNow applies the cap before returning. Idling the paused looper then runs whatever
        // the pause or resume posted.
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(map, state).commitNow();
        ShadowLooper.idleMainLooper();
    }

    private static boolean gpsUpdatesRequested() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow keeps each request that has not been removed, so a non-empty list means
        // updates are still registered.
        return !shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
    }

    @Test
    public void updatesStartedByTheGrantAndByTheResumeBothStopAtPause() {
        MainActivity activity = screens.open(MainActivity.class, null);
        ShadowLooper.idleMainLooper();
        Fragment map = MainScreenSupport.shownFragment(activity);

        // The map asked for the permissions; the user grants them in the dialog over the paused map.
        moveTo(activity, map, Lifecycle.State.STARTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The grant arrives while the fragment is capped at STARTED. The grant and the later
        // resume can each start updates, and the final pause must remove both.
        map.onRequestPermissionsResult(AbstractMapFragment.LOCATION_PERMISSION_REQUEST_CODE, PERMISSIONS, GRANTED);
        moveTo(activity, map, Lifecycle.State.RESUMED);
        moveTo(activity, map, Lifecycle.State.STARTED);

        assertFalse(gpsUpdatesRequested());
    }

    @Test
    public void aMapScreensUpdatesStartedByTheGrantAndByTheResumeBothStopAtPause() {
        ActivityController<MapAddressActivity> controller = Robolectric.buildActivity(MapAddressActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MapAddressActivity.class)).setup();
        try {
            // The screen asked for the permissions; the user grants them in the dialog over it.
            controller.pause();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
            // The screen is paused here, as it is behind the dialog, so the grant and the
            // following resume each have a chance to register updates.
            controller.get().onRequestPermissionsResult(AbstractMapActivity.LOCATION_PERMISSION_REQUEST_CODE, PERMISSIONS, GRANTED);
            controller.resume().pause();

            assertFalse(gpsUpdatesRequested());
        } finally {
            // This screen is not opened through the Screens rule, so it is closed here even when
            // the assertion fails.
            controller.stop().destroy();
        }
    }

    @Test
    public void theMapViewLeftForADrawerPageIsDestroyed() {
        MainActivity activity = MainScreenSupport.startMainScreen(screens);
        // The reference is taken before the drawer replaces the map page.
        MapView mapView = activity.findViewById(R.id.map);

        MainScreenSupport.pickDrawerItem(activity, R.id.nav_profile);

        // A destroyed MapView hands out its map no more.
        AtomicBoolean ready = new AtomicBoolean();
        mapView.getMapAsync(googleMap -> ready.set(true));
        // Idling runs any callback the view posted, so a flag that is still false is not just a
        // callback waiting to run.
        ShadowLooper.idleMainLooper();
        assertFalse(ready.get());
    }
}
