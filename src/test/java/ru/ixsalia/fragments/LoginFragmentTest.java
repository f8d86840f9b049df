/*
 * Tests LoginFragment placed into MainActivity's content frame after a normal sign-in. setUp waits
 * for the map's tariff tabs to select one, which shows that the map's own login has come back, and
 * only then swaps in the form. The tests log in as a corporate client and check what AppSettings
 * holds afterwards: the sent login and password when the login succeeds, or the earlier phone user
 * when the form was left while the login was held.
 */
package ru.ixsalia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.MainActivity;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.MainScreenSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

/** The login form (LoginFragment) shown in the main screen's content frame. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Rule
    public final StandInServer server = new StandInServer();
    @Rule
    public final Screens screens = new Screens();

    private static final String PHONE = "9001112233";

    private MainActivity main;

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), PHONE);
        main = MainScreenSupport.startMainScreen(screens);
        // The map's own login has come back before the form takes its place.
        TabLayout tlTariffs = main.findViewById(R.id.tl_tariffs);
        // A selected position of 0 or more means the tariffs have been loaded.
        AppTestSupport.waitFor(() -> tlTariffs.getSelectedTabPosition() >= 0);
        // commitNow replaces the map synchronously, so the form's views exist before a test fills
        // them.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new LoginFragment()).commitNow();
    }

    /** Logs in as a corporate client (stubs/data/clients.txt) with the form's button. */
    private void logInAsCorporateClient() {
        ((CompoundButton) main.findViewById(R.id.sbCorpClient)).setChecked(true);
        ((TextView) main.findViewById(R.id.etPhoneLogin)).setText("ivanov");
        ((TextView) main.findViewById(R.id.etPassLogin)).setText("corp-2024");
        main.findViewById(R.id.btnLogIn).performClick();
    }

    @Test
    public void aCorporateLoginStoresTheLoginItWasSentWith() {
        logInAsCorporateClient();

        // Polls until the stored user ends with the sent login, then checks that it matches
        // exactly.
        AppTestSupport.waitFor(() -> AppSettings.getUser().endsWith("ivanov"));
        assertEquals("ivanov", AppSettings.getUser());
        assertEquals("corp-2024", AppSettings.getPassword());
    }

    @Test
    public void aLoginStillRunningWhenTheFormIsLeftDoesNotReachIt() throws Exception {
        // Holding requests keeps the login unanswered while the screen moves on.
        Runnable release = AppTestSupport.holdRequests();
        logInAsCorporateClient();
        // Picking About from the drawer replaces the form before the login gets its reply.
        MainScreenSupport.pickDrawerItem(main, R.id.nav_about);
        release.run();

        // Time for the login's reply.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
        }
        // The stored user is still the phone user from setUp with its 8 prefix, so the late reply
        // changed nothing.
        assertEquals("8" + PHONE, AppSettings.getUser());
        // The late reply also leaves the About screen in place.
        assertTrue(MainScreenSupport.shownFragment(main) instanceof AboutAppFragment);
    }
}
