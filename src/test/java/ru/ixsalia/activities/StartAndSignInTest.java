/*
 * Tests the app start and phone sign-in. With nothing stored, SplashActivity registers the device
 * and opens LoginActivity; with a stored login, it opens MainActivity after about a second.
 * LoginActivity takes a phone, has the server send an SMS code and signs in with it. The helpers
 * chain these steps: firstStart opens the splash and then the login screen it started, enterPhone
 * waits for EnterCodeFragment, enterCode waits for the progress bar to hide, and nextStarted
 * checks which screen opened next. Codes are read from the server rule, keyed by "8" and the
 * ten-digit phone.
 */
package ru.ixsalia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.commands.RegisterApplicationRequest;
import ru.ixsalia.fragments.EnterCodeFragment;
import ru.ixsalia.structures.User;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.MainScreenSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

/** The start (SplashActivity) and signing in by phone and SMS code (LoginActivity). */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    private static final String PHONE = "9001234567";
    /**
     * The second account added from the drawer; it must differ from PHONE for the count of two
     * accounts to hold.
     */
    private static final String OTHER_PHONE = "9007654321";

    @Rule
    public final StandInServer server = new StandInServer();

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void setUp() {
        // No sign-in here: each test either starts from nothing through firstStart or calls signIn
        // itself.
        AppTestSupport.cleanAppState();
    }

    @Test
    public void firstStartRegistersTheDeviceAndSignsInByPhoneAndCode() {
        LoginActivity login = firstStart();
        // The first start leaves the device's own login stored as the default user.
        assertNotNull(AppSettings.getDefaultUser());

        enterPhone(login, PHONE);
        enterCode(login, server.get().smsCode("8" + PHONE));

        nextStarted(login, MainActivity.class);
        assertTrue(login.isFinishing());
        // The current user key is the server's login for the phone, which is "8" followed by it.
        assertEquals("8" + PHONE, AppSettings.getCurrentUserKey());
        // The client's own login (the stand-in gives "8" and the phone) and password are stored.
        assertEquals("8" + PHONE, AppSettings.getUser());
        assertFalse(AppSettings.getPassword().isEmpty());
        assertTrue(new AppSettings(login).getSMSConfirmed());
    }

    @Test
    // Instrumented, EnterCodeFragment's System.currentTimeMillis() follows the main looper's clock.
    @Config(instrumentedPackages = "ru.ixsalia.fragments")
    public void wrongCodeShowsTheErrorAndTheCodeCanBeSentAgainAfterItsTimeout() {
        LoginActivity login = firstStart();
        enterPhone(login, PHONE);
        // The real code is kept so the wrong one can differ from it, and so the resend can be seen
        // to replace it.
        String code = server.get().smsCode("8" + PHONE);
        TextView tvNoCode = login.findViewById(R.id.tvNoCode);
        // Right after the code is sent, the resend link shows a countdown and stays disabled.
        AppTestSupport.waitFor(() -> tvNoCode.getText().toString().startsWith("Повторная отправка через"));
        assertFalse(tvNoCode.isEnabled());

        // One of two fixed six-digit codes is chosen so that the entry is always wrong.
        enterCode(login, code.equals("111111") ? "222222" : "111111");

        assertEquals(View.VISIBLE, login.findViewById(R.id.tvError).getVisibility());
        assertNull(shadowOf(login).peekNextStartedActivity());

        // The looper clock moves 60 seconds, and the instrumented fragment's time follows it, so
        // the countdown can run out.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        AppTestSupport.waitFor(() -> tvNoCode.isEnabled());
        assertEquals(login.getString(R.string.enter_code_resend), tvNoCode.getText().toString());
        tvNoCode.performClick();
        // The test waits for a new code on the server and for the countdown text to return, which
        // shows the resend happened.
        AppTestSupport.waitFor(() -> !code.equals(server.get().smsCode("8" + PHONE)) && tvNoCode.getText().toString().startsWith("Повторная"));
        enterCode(login, server.get().smsCode("8" + PHONE));
        nextStarted(login, MainActivity.class);
    }

    @Test
    public void failedLoginGivesThePhoneScreenItsButtonBack() {
        // No device login stored: Login goes out without one and the server refuses it.
        LoginActivity login = screens.open(LoginActivity.class, null);
        ((TextView) login.findViewById(R.id.etPhone)).setText(PHONE);
        // Without firstStart no device login is stored, so this login is refused.
        View btnRegister = login.findViewById(R.id.btnRegister);
        btnRegister.performClick();
        // The button hides as soon as it is tapped, before any reply.
        assertEquals(View.GONE, btnRegister.getVisibility());

        AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ошибка, попробуйте ещё раз.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, btnRegister.getVisibility());
        // After the refusal, the button is back and the progress bar is hidden.
        assertEquals(View.GONE, login.findViewById(R.id.pbProgress).getVisibility());
    }

    @Test
    public void leavingThePhoneScreenWhileItsLoginRunsStopsTheSignIn() throws Exception {
        LoginActivity login = firstStart();
        ((TextView) login.findViewById(R.id.etPhone)).setText(PHONE);
        // Requests are held until release runs, so the screen is closed while its login is still
        // out.
        Runnable release = AppTestSupport.holdRequests();
        login.findViewById(R.id.btnRegister).performClick();
        screens.close(login);
        release.run();

        // Time for the login's reply and an SMS request after it.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
        }
        // No code for the phone shows that no SMS was requested after the screen closed.
        assertNull(server.get().smsCode("8" + PHONE));
    }

    @Test
    public void laterStartWithAStoredLoginOpensTheMainScreenAfterASecond() {
        AppTestSupport.signIn(server.get(), PHONE);

        // Timed around the splash to check its one-second delay, which is 1_000_000_000 ns.
        long start = System.nanoTime();
        SplashActivity splash = screens.open(SplashActivity.class, null);
        nextStarted(splash, MainActivity.class);

        assertTrue(System.nanoTime() - start >= 1_000_000_000L);
        // No device registration this time.
        assertNull(AppSettings.getDefaultUser());
    }

    @Test
    public void leavingTheSplashScreenDuringItsSecondOpensNoMainScreen() throws InterruptedException {
        AppTestSupport.signIn(server.get(), PHONE);
        // setup runs create, start and resume, and the screen is destroyed right away, inside its
        // one-second delay.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().stop().destroy();

        // Sleeping 1.5 seconds and then running the looper lets any delayed start fall due.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void anotherAccountIsAddedFromTheDrawerAndOneAlreadyAddedIsRefused() {
        AppTestSupport.signIn(server.get(), PHONE);
        // The device's own login, as SplashActivity stored it at the first start.
        HashMap<String, Object> device = AppTestSupport.await(new RegisterApplicationRequest(
                AppTestSupport.params("SysId", "10002", "AppId", "test-device")).RegisterApplicationData());
        AppSettings.setDefaultUser(device.get("User").toString());
        AppSettings.setDefaultPassword(device.get("Password").toString());
        MainActivity main = MainScreenSupport.startMainScreen(screens);

        Intent request = addAccount(main);
        LoginActivity login = screens.open(LoginActivity.class, request);
        enterPhone(login, OTHER_PHONE);
        enterCode(login, server.get().smsCode("8" + OTHER_PHONE));

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The login screen's OK is handed back so the main screen refreshes its account list.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        Spinner spAccounts = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.spAccounts);
        // Both accounts are listed in the order they were added, first PHONE and then OTHER_PHONE.
        assertEquals(2, spAccounts.getCount());
        assertEquals("8" + PHONE, ((User) spAccounts.getItemAtPosition(0)).getPhone());
        assertEquals("8" + OTHER_PHONE, ((User) spAccounts.getItemAtPosition(1)).getPhone());
        // The account that was current stays current.
        assertEquals("8" + PHONE, AppSettings.getCurrentUserKey());

        LoginActivity again = screens.open(LoginActivity.class, addAccount(main));
        ((TextView) again.findViewById(R.id.etPhone)).setText(OTHER_PHONE);
        again.findViewById(R.id.btnRegister).performClick();
        // The refusal dialog is shown right after the tap, with no wait.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Аккаунт +7" + OTHER_PHONE + " уже добавлен"));
        // The server holds no code for the number after the refusal.
        assertNull(server.get().smsCode("8" + OTHER_PHONE));
    }

    /** The intent of the activity that was started next, which must be of that class. */
    private static Intent nextStarted(Activity from, Class<?> expected) {
        // Peeking in the wait leaves the intent in place for getNextStartedActivity, which takes
        // it.
        AppTestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The first start: SplashActivity registers the device and opens the sign-in screen. */
    private LoginActivity firstStart() {
        SplashActivity splash = screens.open(SplashActivity.class, null);
        // The login screen is opened with the exact intent the splash started.
        return screens.open(LoginActivity.class, nextStarted(splash, LoginActivity.class));
    }

    /** Picks "add account" in the main screen's drawer; the sign-in screen's intent. */
    private static Intent addAccount(MainActivity main) {
        MainScreenSupport.pickDrawerItem(main, R.id.nav_add_account);
        Intent request = nextStarted(main, LoginActivity.class);
        // The drawer item starts LoginActivity with addUser set to true.
        assertTrue(request.getBooleanExtra("addUser", false));
        return request;
    }

    /** Types the phone on the phone screen and taps the button; waits for the code screen. */
    private static void enterPhone(LoginActivity login, String phone) {
        ((TextView) login.findViewById(R.id.etPhone)).setText(phone);
        login.findViewById(R.id.btnRegister).performClick();
        // The code step is an EnterCodeFragment replacing the phone step in content_frame2.
        AppTestSupport.waitFor(() -> login.getSupportFragmentManager().findFragmentById(R.id.content_frame2) instanceof EnterCodeFragment);
    }

    /** Types the code on the code screen; it is sent once it is whole. Waits for the answer. */
    private static void enterCode(LoginActivity login, String code) {
        ((TextView) login.findViewById(R.id.etCode)).setText(code);
        // A hidden progress bar is taken as the end of the code's answer, whether it signed in or
        // showed an error.
        AppTestSupport.waitFor(() -> login.findViewById(R.id.pbProgress).getVisibility() == View.GONE);
    }
}
