/*
 * Tests the main screen: the map as first fragment with the client name in the drawer header,
 * drawer navigation and back to the map, the home button setting changing the map's shortcut
 * buttons, and switching accounts from the header spinner. The helpers read the activity field, so
 * each test calls start first. start opens MainActivity without an intent and idles the main
 * looper, and pickDrawerItem fires a menu item's action as a tap would.
 */
package ru.ixsalia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.fragments.HistoryFragment;
import ru.ixsalia.fragments.MapFragment;
import ru.ixsalia.home.HomeSettingsFragment;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Rule
    public final Screens screens = new Screens();

    private static final String FIRST_PHONE = "9001112233";
    private static final String SECOND_PHONE = "9004445566";

    /**
     * Set by start and null before it.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), FIRST_PHONE);
    }

    private void start() {
        activity = screens.open(MainActivity.class, null);
        // Runs pending main-thread work, such as the first fragment transaction, before the tests
        // read the screen.
        ShadowLooper.idleMainLooper();
    }

    private Fragment shownFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void pickDrawerItem(int id) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        // Runs the item's action directly, with no drawer opening to wait for.
        navigationView.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    private View header() {
        // The header at index 0 holds the client name and the accounts spinner.
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    /**
     * Counts the children of vButtons except the wheelchair button, so the count follows the home
     * button setting alone.
     */
    private int shortcutButtonCount() {
        ViewGroup buttons = activity.findViewById(R.id.vButtons);
        int count = 0;
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // The wheelchair button comes with the tariffs, not from the setting alone.
            if (buttons.getChildAt(i).getId() != R.id.fabWheelChair) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void opensWithTheMapUnderItsTagAndTheClientNameInTheDrawer() {
        AppSettings.setOutClientName("Анна Петрова");

        start();

        assertTrue(shownFragment() instanceof MapFragment);
        assertEquals(MapFragment.TAG, shownFragment().getTag());
        assertEquals("Анна Петрова", ((TextView) header().findViewById(R.id.tvClientName)).getText().toString());
    }

    @Test
    public void drawerItemOpensItsScreenAndBackBringsTheMapLoaded() {
        start();

        pickDrawerItem(R.id.nav_history);
        assertTrue(shownFragment() instanceof HistoryFragment);
        // The toolbar title switches to the history screen's label.
        assertEquals(activity.getString(R.string.home_settings_screen_button_history), activity.getToolbar().getTitle().toString());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shownFragment() instanceof MapFragment);
        // The map shown again loads its tariffs as on its first open, and "Я здесь" orders from it.
        TabLayout tabs = activity.findViewById(R.id.tl_tariffs);
        View btnIAmHere = activity.findViewById(R.id.btn_next);
        // A selected tab and a visible btn_next show that the map has finished loading again.
        AppTestSupport.waitFor(() -> tabs.getTabCount() > 0 && tabs.getSelectedTabPosition() >= 0
                && btnIAmHere.getVisibility() == View.VISIBLE);
        btnIAmHere.performClick();
        // btn_next starts InputAddressActivity for a result, and only the recorded intent is
        // checked.
        assertEquals(InputAddressActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void homeButtonsSettingChangesTheButtonsOnTheMap() {
        start();
        // Counted on the map before the setting changes, for comparison after returning.
        int before = shortcutButtonCount();

        pickDrawerItem(R.id.nav_home_buttons);
        assertTrue(shownFragment() instanceof HomeSettingsFragment);
        RecyclerView rvButtons = activity.findViewById(R.id.rvHomeButtons);
        // The history button is off by default; switch it on.
        int history = 0;
        // Finds HISTORY in the stored button list; the test uses that index as the row's adapter
        // position in rvHomeButtons.
        while (AppSettings.getHomeButtons().get(history).getType() != HomeSettingsFragment.HomeButton.HISTORY) {
            history++;
        }
        rvButtons.findViewHolderForAdapterPosition(history).itemView.performClick();

        // Back returns to the map, which rebuilds its buttons with history shown: one more than
        // before.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(before + 1, shortcutButtonCount());
    }

    @Test
    public void choosingAnotherAccountMakesItCurrent() {
        // A second sign-in adds the second account; its session id is kept so a new session can be
        // detected later.
        AppTestSupport.signIn(server.get(), SECOND_PHONE);
        long secondSession = AppSettings.getSessionId();
        // The first account is made current again, so selecting the second below is a real change.
        AppSettings.setCurrentUserKey("8" + FIRST_PHONE);
        start();

        Spinner spAccounts = header().findViewById(R.id.spAccounts);
        // The spinner position is taken as the key's index in the stored list of user keys, each
        // "8" followed by the phone.
        spAccounts.setSelection(AppSettings.getListUserKey().indexOf("8" + SECOND_PHONE));
        ShadowLooper.idleMainLooper();

        // Choosing the account stores it as current and shows the map.
        assertEquals("8" + SECOND_PHONE, AppSettings.getCurrentUserKey());
        assertTrue(shownFragment() instanceof MapFragment);
        // The map logs in again and opens a session for the chosen account.
        AppTestSupport.waitFor(() -> AppSettings.getSessionId() != secondSession);
    }
}
