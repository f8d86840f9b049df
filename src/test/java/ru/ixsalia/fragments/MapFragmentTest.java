/*
 * Drives the map screen of MainActivity under Robolectric after a fresh sign-in. It checks the
 * address and tariff tabs the screen loads, the quick order path, the dialog of active orders at
 * start, and that a failed tariff request is not issued again at once. openMap starts the activity
 * and polls until the address and three tabs' minutes arrive, since they come back asynchronously.
 * placeQuickOrder follows the order from the map's confirm dialog, through the SetupOrderActivity
 * it starts, to the search screen that one starts. activeOrders then reads back from the server
 * what it holds.
 */
package ru.ixsalia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.MainActivity;
import ru.ixsalia.activities.SearchAutoActivity;
import ru.ixsalia.activities.SetupOrderActivity;
import ru.ixsalia.commands.GetClientHistoryRequest;
import ru.ixsalia.commands.SessionAwareRequest;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.HeldDelays;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

/** The main map (MapFragment in MainActivity) after sign-in, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    /**
     * Server the app's requests go to in each test; setUp signs in against server.get(), and the
     * tariff test drops its logins with forgetLogins.
     */
    @Rule
    public final StandInServer server = new StandInServer();
    /**
     * Opens and recreates the activities the tests drive; openMap, placeQuickOrder and the tariff
     * test all go through it.
     */
    @Rule
    public final Screens screens = new Screens();

    /** A pickup time that has come (0 is one not loaded yet). */
    private static final String MINUTES = "[1-9]\\d* мин";

    /**
     * Set by openMap; tabText, timing and placeQuickOrder read it, so they need openMap to have
     * run first.
     */
    private MainActivity activity;
    private TabLayout tabs;

    @Before
    public void setUp() {
        // Cleared before signing in so settings left by an earlier test do not leak into this one.
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
    }

    /** Opens the main screen and waits for the address under the pin and each tariff's minutes. */
    private void openMap() {
        // A null intent starts the screen with no extras.
        activity = screens.open(MainActivity.class, null);
        tabs = activity.findViewById(R.id.tl_tariffs);
        TextView address = activity.findViewById(R.id.tv_address_1);
        // Four tabs are awaited, and the last is checked as the all-tariffs entry below, so only
        // tabs 0 to 2 carry minutes to wait for.
        AppTestSupport.waitFor(() -> tabs.getTabCount() == 4 && address.getText().length() > 0
                && timing(0).matches(MINUTES) && timing(1).matches(MINUTES) && timing(2).matches(MINUTES));
    }

    private String tabText(int position, int id) {
        // Each tab uses a custom view, and the text is read from the TextView with the given id
        // inside it; a missing tab or custom view throws.
        return ((TextView) tabs.getTabAt(position).getCustomView().findViewById(id)).getText().toString();
    }

    private String timing(int position) {
        return tabText(position, R.id.tv_timing);
    }

    @Test
    public void showsTheNearestAddressTariffsWithPickupMinutesAndCars() {
        openMap();

        assertEquals("Садовая улица 1", ((TextView) activity.findViewById(R.id.tv_address_1)).getText().toString());
        // The address spinner must offer more than one entry.
        assertTrue(((Spinner) activity.findViewById(R.id.spinner_nav)).getCount() > 1);
        assertEquals("Эконом", tabText(0, R.id.tv_title));
        assertEquals(MapFragment.ALL_TARIFFS_TITLE, tabText(3, R.id.tv_title));
        // The pin shows the selected tariff's minutes.
        assertEquals(timing(0), ((TextView) activity.findViewById(R.id.tvMarkerTime)).getText() + " мин");

        // getMapAsync hands the map to a callback, so the lambda stores it in a holder the wait
        // can read.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(map::set);
        // Waits for the callback and for at least one ground overlay drawn on the map.
        AppTestSupport.waitFor(() -> map.get() != null && !map.get().getGroundOverlays().isEmpty());

        // "All tariffs" opens the list; the tariff picked there becomes the map's tab.
        tabs.getTabAt(3).select();
        // Runs the pending fragment transaction so the tagged fragment exists before it is looked
        // up.
        ShadowLooper.idleMainLooper();
        Fragment select = activity.getSupportFragmentManager().findFragmentByTag("SelectTariffFragment");
        RecyclerView list = select.getView().findViewById(R.id.rv_tariffs);
        // Row 1 is clicked and tab 1 is expected below, so in this data the list row and the tab
        // share a position.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.v_content).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, tabs.getSelectedTabPosition());
        // Picking a tariff also removes the list.
        assertFalse(select.isAdded());
    }

    /** The quick order button, confirmed, places an order from the pickup; returns the search screen's intent. */
    private Intent placeQuickOrder() {
        View quickOrder = activity.findViewById(R.id.fabQuickOrder);
        // The button stays hidden until the screen has its data, so clicking earlier would do
        // nothing.
        AppTestSupport.waitFor(() -> quickOrder.getVisibility() == View.VISIBLE);

        quickOrder.performClick();
        // Lets the confirm dialog show before its button is looked up.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Robolectric records the started activity instead of launching it; the record is cleared
        // so later checks of started activities see only new ones.
        Intent quick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).clearNextStartedActivities();
        // The recorded intent is opened by hand to go on as the app would.
        SetupOrderActivity setup = screens.open(SetupOrderActivity.class, quick);
        // peek leaves the record in place, so the return line still receives it once the order has
        // been placed.
        AppTestSupport.waitFor(() -> shadowOf(setup).peekNextStartedActivity() != null);
        return shadowOf(setup).getNextStartedActivity();
    }

    @Test
    public void quickOrderIsPlacedFromThePickupUnderThePin() {
        openMap();

        Intent search = placeQuickOrder();

        assertEquals(SearchAutoActivity.class.getName(), search.getComponent().getClassName());
        // The order just placed is expected at index 0 of the account's active orders.
        Map order = activeOrders().get(0);
        // The search screen carries the order id as a string, and the server's record is compared
        // with it as given.
        assertEquals(search.getStringExtra("OrderId"), order.get("OrderId"));
        assertEquals("8", order.get("statusCode"));
        // The first address of the order is its pickup, whose street matches the address shown
        // under the pin.
        assertEquals("Садовая улица", ((List<ClientAddress>) order.get("addresses")).get(0).getStreetName());
    }

    @Test
    public void activeOrdersShowInADialogAtStart() {
        openMap();
        placeQuickOrder();
        // Clears the quick order's confirm dialog so the wait below sees only a dialog raised by
        // the second openMap.
        ShadowDialog.reset();

        // A second MainActivity, now with one active order on the server.
        openMap();

        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        LinearLayout orders = ShadowDialog.getLatestDialog().findViewById(R.id.llDialogOrders);
        // One row per active order.
        assertEquals(1, orders.getChildCount());
        assertEquals("Поиск автомобиля", ((TextView) orders.findViewById(R.id.tvDialogStatus)).getText().toString());
    }

    @Test
    public void aFailedTariffRequestIsIssuedAgainOnlyAfterARefreshPeriod() {
        openMap();
        // The login is lost and the stored password no longer works, so the tariffs' re-login fails.
        server.get().forgetLogins();
        // An empty stored password makes the automatic re-login fail.
        AppSettings.setPassword("");
        // Installed before the screen is recreated, so the delay scheduled after the failure is
        // captured.
        HeldDelays delays = HeldDelays.install();
        try {
            // Made anew, as after the process was ended in the background (no reply kept), the map
            // asks for its tariffs again.
            SessionAwareRequest.clearLoginScopeCache();
            screens.recreate(activity);
            // The test passes once a 10-second delay is held, which the test's name ties to the
            // refresh period before the request is issued again.
            AppTestSupport.waitFor(() -> delays.holding(10, TimeUnit.SECONDS));
        } finally {
            // Removed even when the wait fails, so later tests do not run with held delays.
            HeldDelays.uninstall();
        }
    }

    private List<Map> activeOrders() {
        // await blocks until the request's reply; the user id and card number come from the
        // signed-in settings.
        HashMap<String, Object> history = AppTestSupport.await(new GetClientHistoryRequest(AppTestSupport.params(
                "UserId", AppSettings.getUserId(), "CardNumber", AppSettings.getCardNumber(), "OrderProgress", "1"))
                .GetClientHistoryData());
        // Each order is a raw map, as the history request returns it.
        return (List<Map>) history.get("ClientHistory");
    }
}
