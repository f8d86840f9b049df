package ru.ixsalia.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.ixsalia.R;
import ru.ixsalia.activities.MainActivity;

/** Opening the main screen of a signed-in user and the screens of its drawer. */
public final class MainScreenSupport {

    private MainScreenSupport() {
    }

    /**
     * Creates and resumes MainActivity, the location permissions granted (its map asks for them),
     * and waits until the map has shown the tariffs: MapFragment's tariff reply needs the map's
     * view, which a drawer screen opened before it has replaced.
     */
    public static MainActivity startMainScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tariffs = activity.findViewById(R.id.tl_tariffs);
        AppTestSupport.waitFor(() -> tariffs.getTabCount() > 0);
        return activity;
    }

    /** Picks the drawer item as a tap on it does. */
    public static void pickDrawerItem(MainActivity activity, int id) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        navigationView.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The screen shown in the main screen's content frame. */
    public static Fragment shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
