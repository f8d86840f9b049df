package ru.ixsalia.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.ixsalia.R;
import ru.ixsalia.activities.MainActivity;

/** Opening the main screen of a signed-in user and the screens of its drawer. */
public final class MainScreenSupport {

    private MainScreenSupport() {
    }

    /** Opens MainActivity through the Screens rule, the location permissions granted (its map asks for them). */
    public static MainActivity startMainScreen(Screens screens) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = screens.open(MainActivity.class, null);
        ShadowLooper.idleMainLooper();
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
