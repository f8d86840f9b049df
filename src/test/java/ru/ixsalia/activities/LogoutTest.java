/*
 * Logs out from the main screen's drawer and confirms the dialog. It then checks that the app
 * restarts at SplashActivity in a cleared task with no stored accounts and an empty user, and that
 * the splash screen moves on to LoginActivity.
 */
package ru.ixsalia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.MainScreenSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
    }

    @Test
    public void logoutClearsTheAccountsAndStartsOverAtTheSplashScreen() {
        MainActivity activity = MainScreenSupport.startMainScreen(screens);
        MainScreenSupport.pickDrawerItem(activity, R.id.nav_logout);
        // The latest dialog is the logout confirmation, and its positive button confirms it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the confirmed logout so the restart intent is recorded before it is read.
        ShadowLooper.idleMainLooper();

        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
        // CLEAR_TASK is tested as one bit, since other flags may be set with it.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(AppSettings.getListUserKey().isEmpty());
        assertEquals("", AppSettings.getUser());

        // The splash screen registers the device again and asks for the phone.
        SplashActivity splash = screens.open(SplashActivity.class, start);
        // peekNextStartedActivity leaves the intent in place, so it can be polled until the splash
        // screen has done its server calls and started LoginActivity.
        AppTestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null
                && LoginActivity.class.getName().equals(shadowOf(splash).peekNextStartedActivity().getComponent().getClassName()));
    }
}
