/*
 * Exercises the profile screen opened from MainActivity's drawer. It covers editing and saving the
 * name, a pull that reloads data from the server, a card number shown as the login gave it, a
 * failed save, and a save whose screen is left before the reply. setUp signs in, opens the main
 * screen and picks the profile item, keeping that fragment's root view in profile. pullToRefresh
 * calls the SwipeRefreshLayout's listener by reflection, so a refresh starts without a drag
 * gesture.
 */
package ru.ixsalia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.MainActivity;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.MainScreenSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Ten digits without the leading 8, which the profile adds when it shows the phone.
     */
    private static final String PHONE = "9001234567";

    @Rule
    public final StandInServer server = new StandInServer();

    @Rule
    public final Screens screens = new Screens();

    private MainActivity activity;
    private View profile;

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), PHONE);
        activity = MainScreenSupport.startMainScreen(screens);
        MainScreenSupport.pickDrawerItem(activity, R.id.nav_profile);
        // Taken once, so a test that shows the profile again reads the new fragment's view
        // instead.
        profile = MainScreenSupport.shownFragment(activity).getView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A pull on the list, as SwipeRefreshLayout reports it to its listener. */
    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout swipe = profile.findViewById(R.id.swipe);
        // mListener is a private field of the library; a name change there makes this throw
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh counts as done once the indicator turns off.
        AppTestSupport.waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void aChangedNameReachesTheServerAndTheDrawerAndARefreshShowsTheServersData() throws Exception {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText etName = profile.findViewById(R.id.etName);
        String cardNumber = AppSettings.getCardNumber();
        // The card must be known before the test, so the refreshed value below can be compared
        // with it.
        assertFalse(cardNumber.isEmpty());
        // The name is read-only until editing is opened.
        assertFalse(etName.isEnabled());

        profile.findViewById(R.id.tvEditProfile).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(etName.isEnabled());
        // Opening the edit also shows the keyboard.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        etName.setText("Анна Петрова");
        profile.findViewById(R.id.btnSave).performClick();
        // The save is over once the field is read-only again.
        AppTestSupport.waitFor(() -> !etName.isEnabled());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // The drawer header takes the saved name.
        assertEquals("Анна Петрова", text(activity.findViewById(R.id.nav_view), R.id.tvClientName));

        // Forget what is stored: the pull brings the name, card and phone back from the server.
        AppSettings.setOutClientName("");
        AppSettings.setCardNumber(0);
        AppSettings.setCardNumberString("");
        AppSettings.setPhone("");
        pullToRefresh();

        assertEquals("Анна Петрова", etName.getText().toString());
        // The card shows after "№ " and the phone as 8 plus PHONE, both loaded again by the pull.
        assertEquals("№ " + cardNumber, text(profile, R.id.tvCard));
        assertEquals("8" + PHONE, text(profile, R.id.tvPhone));
        // The company block stays hidden for a personal account.
        assertEquals(View.GONE, profile.findViewById(R.id.vCompany).getVisibility());
    }

    @Test
    public void aCardNumberTheLoginGivesThatIsNoNumberIsShownAsGiven() {
        // Stores the login's result with a card number that is not numeric.
        AppSettings.saveAsHashMap(AppTestSupport.params("CardNumber", "7000-1234"));
        // Shown again so the profile reads the new value; the view kept in profile belongs to the
        // earlier fragment.
        MainScreenSupport.pickDrawerItem(activity, R.id.nav_profile);

        assertEquals("№ 7000-1234", text(MainScreenSupport.shownFragment(activity).getView(), R.id.tvCard));
    }

    /** Opens the name for editing and types a new one. */
    private EditText editName(String name) {
        EditText etName = profile.findViewById(R.id.etName);
        profile.findViewById(R.id.tvEditProfile).performClick();
        ShadowLooper.idleMainLooper();
        etName.setText(name);
        return etName;
    }

    @Test
    public void aSaveThatFailsSaysSoAndKeepsTheNameOpen() {
        // The login is lost and the stored password no longer works, so the save's re-login fails.
        server.get().forgetLogins();
        AppSettings.setPassword("");
        EditText etName = editName("Анна Петрова");
        // Clears earlier toasts so the wait below sees only the save's.
        ShadowToast.reset();

        profile.findViewById(R.id.btnSave).performClick();
        AppTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);

        // The failure is reported by this toast text.
        assertEquals("Ошибка", ShadowToast.getTextOfLatestToast());
        // The name stays editable so it can be saved again.
        assertTrue(etName.isEnabled());
    }

    @Test
    public void aSaveStillRunningWhenTheScreenIsLeftDoesNotReachIt() throws Exception {
        // The name stored before the save, which must survive it.
        String stored = AppSettings.getOutClientName();
        editName("Анна Петрова");
        // Requests are held until release runs, so the save cannot be answered before the screen
        // is left.
        Runnable release = AppTestSupport.holdRequests();
        profile.findViewById(R.id.btnSave).performClick();
        // Leaves the profile while the save is still held.
        MainScreenSupport.pickDrawerItem(activity, R.id.nav_about);
        release.run();

        // Time in which the save's reply would come.
        for (int i = 0; i < 4; i++) {
            // Four rounds of half a second, two seconds in all, with the main looper run each time
            // so any reply posted to it would be handled.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
        }
        // No reply was handled by the screen that was left.
        assertEquals(stored, AppSettings.getOutClientName());
        assertTrue(MainScreenSupport.shownFragment(activity) instanceof AboutAppFragment);
    }
}
