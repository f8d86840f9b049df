/*
 * Tests HistoryFragment and its three tabs of active, finished and cancelled orders, using orders
 * placed on the server through HistoryOrders and CancelOrderRequest. The history is opened from
 * the drawer, from a home button, or as a SingleFragmentActivity. Helpers find a tab among the
 * history's child fragments, wait until its adapter holds the expected count, and click rows by
 * OrderId to see which screen starts. Each test's opening step sets main and history, which the
 * helpers read, so tab and list work only once history is assigned.
 */
package ru.ixsalia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.CarActivity;
import ru.ixsalia.activities.CarActivityMode;
import ru.ixsalia.activities.DetailedHistoryActivity;
import ru.ixsalia.activities.MainActivity;
import ru.ixsalia.activities.SearchAutoActivity;
import ru.ixsalia.activities.SingleFragmentActivity;
import ru.ixsalia.activities.common.GlobalNavigator;
import ru.ixsalia.commands.CancelOrderRequest;
import ru.ixsalia.home.HomeSettingsFragment;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.HistoryOrders;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    @Rule
    public final StandInServer server = new StandInServer();
    @Rule
    public final Screens screens = new Screens();

    /**
     * Set by openFromDrawer or by a test that opens MainActivity itself; it is the host whose
     * started activities the row clicks read.
     */
    private MainActivity main;
    /**
     * The fragment whose child fragment manager holds the tabs, so every tab lookup goes through
     * it.
     */
    private HistoryFragment history;

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
    }

    /** Opens the history from the main screen's drawer. */
    private void openFromDrawer() {
        main = screens.open(MainActivity.class, null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_history, 0);
        ShadowLooper.idleMainLooper();
        // The cast fails if a fragment other than the history sits in content_frame after the
        // drawer action.
        history = (HistoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        showTabs();
    }

    /** Lets the pager lay out its three tabs. */
    private void showTabs() {
        // Runs the main-thread tasks due within 100 ms so the pager creates the tab fragments and
        // their views.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private Fragment tab(Class<? extends Fragment> type) {
        // Returns the first child fragment of the given class, or an AssertionError naming the
        // class when the pager has not made that tab.
        for (Fragment fragment : history.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no tab " + type);
    }

    private ListView list(Class<? extends Fragment> type) {
        // requireView throws if the tab's view does not exist yet, for example between detach and
        // attach.
        return tab(type).requireView().findViewById(R.id.lvList);
    }

    private ListView waitForRows(Class<? extends Fragment> type, int count) {
        ListView list = list(type);
        // A null adapter means the tab has not loaded yet; the wait ends only when the adapter
        // holds exactly count rows, for example 3 in the active-row test.
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int position(ListView list, String orderId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are maps, and OrderId is matched against a String; the raw Map cast leaves the
            // value untyped.
            if (orderId.equals(((Map) list.getAdapter().getItem(i)).get("OrderId"))) {
                return i;
            }
        }
        throw new AssertionError("no row for order " + orderId);
    }

    private static Intent click(ListView list, String orderId, FragmentActivity host) {
        int position = position(list, orderId);
        // A null view is passed because the list's click handling needs only the position, which
        // also serves as the id here.
        list.performItemClick(null, position, position);
        // Returns the next activity the host started, or null if the click started none.
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void tabsListTheServersOrdersByStateWithPriceDateCarOrStatusAndAddresses() {
        // Three orders are placed, one per tab: one for later that stays active, one finished on
        // the server, and one cancelled just below.
        String active = HistoryOrders.placeForLater();
        String finished = HistoryOrders.placeFinished(server.get());
        String cancelled = HistoryOrders.placeForLater("TariffId", "2");
        AppTestSupport.await(new CancelOrderRequest(AppTestSupport.params(
                "UserId", AppSettings.getUserId(), "OrderId", cancelled)).CancelOrderData());

        openFromDrawer();

        ListView activeList = waitForRows(ActiveSeancesFragment.class, 1);
        View row = activeList.getAdapter().getView(0, null, activeList);
        assertEquals(active, ((Map) activeList.getAdapter().getItem(0)).get("OrderId"));
        // The active row shows its status text in the car field.
        assertEquals("Принят", text(row, R.id.tvCar));
        assertEquals("Садовая улица, 1", text(row, R.id.tvFrom));
        assertEquals("Морская улица, 5", text(row, R.id.tvTo));
        // The price is digits followed by the ruble sign, for example 250 ₽; the date is a
        // two-digit day, a month word, a comma and hh:mm.
        assertTrue(text(row, R.id.tvPrice).matches("\\d+ ₽"));
        assertTrue(text(row, R.id.tvDateTime).matches("\\d\\d \\S+, \\d\\d:\\d\\d"));

        ListView finishedList = waitForRows(FinishedSeancesFragment.class, 1);
        row = finishedList.getAdapter().getView(0, null, finishedList);
        assertEquals(finished, ((Map) finishedList.getAdapter().getItem(0)).get("OrderId"));
        // A finished order shows a three-word car description where the active row showed a
        // status.
        assertTrue(text(row, R.id.tvCar).matches("\\S+ \\S+ \\S+"));
        Intent details = click(finishedList, finished, main);
        assertEquals(DetailedHistoryActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(finished, details.getStringExtra("OrderId"));

        ListView cancelledList = waitForRows(CanceledSeancesFragment.class, 1);
        row = cancelledList.getAdapter().getView(0, null, cancelledList);
        assertEquals(cancelled, ((Map) cancelledList.getAdapter().getItem(0)).get("OrderId"));
        // A cancelled row hides the car field entirely.
        assertEquals(View.GONE, row.findViewById(R.id.tvCar).getVisibility());
        assertEquals("Садовая улица, 1", text(row, R.id.tvFrom));
    }

    @Test
    public void homeButtonOpensTheHistoryInItsOwnScreen() {
        String active = HistoryOrders.placeForLater();
        // Only the history button is configured for the home screen.
        AppSettings.setHomeButtons(Collections.singletonList(
                new HomeSettingsFragment.HomeButtonItem(true, HomeSettingsFragment.HomeButton.HISTORY)));
        main = screens.open(MainActivity.class, null);
        ViewGroup buttons = main.findViewById(R.id.vButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Every button except the wheelchair button is clicked, so the one configured button
            // is pressed without knowing its view id.
            if (buttons.getChildAt(i).getId() != R.id.fabWheelChair) {
                buttons.getChildAt(i).performClick();
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        // From a home button the history opens in a SingleFragmentActivity, not in the main
        // screen's content frame.
        assertEquals(SingleFragmentActivity.class.getName(), intent.getComponent().getClassName());

        SingleFragmentActivity screen = screens.open(SingleFragmentActivity.class, intent);
        history = (HistoryFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        showTabs();

        assertEquals(active, ((Map) waitForRows(ActiveSeancesFragment.class, 1).getAdapter().getItem(0)).get("OrderId"));
        // The screen's title is the history button's label.
        assertEquals(main.getString(R.string.home_settings_screen_button_history), screen.getSupportActionBar().getTitle());
    }

    @Test
    public void anActiveRowOpensTheScreenItsStatusCallsFor() {
        String later = HistoryOrders.placeForLater();
        String withCar = HistoryOrders.place().get("OrderId").toString();
        // Advancing this order on the server gives it a car, while the order placed next stays in
        // the search.
        server.get().advanceOrder(Long.parseLong(withCar));
        String searching = HistoryOrders.place().get("OrderId").toString();

        openFromDrawer();
        ListView list = waitForRows(ActiveSeancesFragment.class, 3);

        Intent search = click(list, searching, main);
        assertEquals(SearchAutoActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(searching, search.getStringExtra("OrderId"));
        Intent car = click(list, withCar, main);
        assertEquals(CarActivity.class.getName(), car.getComponent().getClassName());
        assertEquals(CarActivityMode.CAR_RIDES, car.getSerializableExtra("CarActivityMode"));
        Intent details = click(list, later, main);
        assertEquals(DetailedHistoryActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(later, details.getStringExtra("OrderId"));
        // The active extra tells the details screen that the for-later order is still active.
        assertTrue(details.getBooleanExtra("active", false));
    }

    @Test
    public void newOrderButtonOfTheActiveTabBringsBackTheMap() {
        openFromDrawer();

        // The active tab's new-order button puts a MapFragment back into the main screen's content
        // frame.
        tab(ActiveSeancesFragment.class).requireView().findViewById(R.id.fabOrder).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MapFragment);
    }

    @Test
    public void swipeReloadsATab() throws Exception {
        String first = HistoryOrders.placeFinished(server.get());
        String second = HistoryOrders.place().get("OrderId").toString();
        openFromDrawer();
        ListView list = waitForRows(FinishedSeancesFragment.class, 1);

        // The second order is finished only after the first load, so only a reload can show it on
        // the finished tab.
        HistoryOrders.finish(server.get(), second);
        SwipeRefreshLayout swipe = tab(FinishedSeancesFragment.class).requireView().findViewById(R.id.swipe);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as a completed swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        // The reload empties the list at once, before the new reply arrives.
        assertEquals(0, list.getAdapter().getCount());
        waitForRows(FinishedSeancesFragment.class, 2);
        // The order finished later comes first, at position 0.
        assertEquals(0, position(list, second));
        assertEquals(1, position(list, first));
    }

    @Test
    public void theHistoryIsFetchedAgainEveryFifteenSecondsForAllTabs() {
        String order = HistoryOrders.placeForLater();
        openFromDrawer();
        waitForRows(ActiveSeancesFragment.class, 1);

        // Nothing in the test reloads the history, so only its repeating refresh can move the
        // cancelled order to the cancelled tab.
        cancelAndWaitForTheCancelledTab(order);
        // The active tab, now empty, shows its no-orders text.
        assertEquals(View.VISIBLE, tab(ActiveSeancesFragment.class).requireView().findViewById(R.id.tvNoOrders).getVisibility());
    }

    @Test
    public void aTabLoadCutOffByLeavingTheHistoryLoadsAgainOnReturn() throws Exception {
        String active = HistoryOrders.placeForLater();
        HistoryOrders.placeFinished(server.get());
        // The tabs' first loads wait until the history is left.
        Runnable release = AppTestSupport.holdRequests();
        openFromDrawer();
        // Dropping the history to STARTED makes it look left to its fragments, while the tabs stay
        // in place.
        main.getSupportFragmentManager().beginTransaction().setMaxLifecycle(history, Lifecycle.State.STARTED).commitNow();
        release.run();
        // The finished tab, which keeps its load, shows that the replies have come.
        waitForRows(FinishedSeancesFragment.class, 1);
        // This gives the active tab's reply time to arrive; its adapter must still be null because
        // that load was cut off.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(list(ActiveSeancesFragment.class).getAdapter());

        // Back at RESUMED, the active tab must load again and list the order.
        main.getSupportFragmentManager().beginTransaction().setMaxLifecycle(history, Lifecycle.State.RESUMED).commitNow();
        assertEquals(active, ((Map) waitForRows(ActiveSeancesFragment.class, 1).getAdapter().getItem(0)).get("OrderId"));
    }

    @Test
    public void aTabWhoseViewIsMadeAgainShowsItsOrders() {
        String finished = HistoryOrders.placeFinished(server.get());
        openFromDrawer();
        waitForRows(FinishedSeancesFragment.class, 1);

        Fragment tab = tab(FinishedSeancesFragment.class);
        // Detaching and then attaching the tab destroys and rebuilds its view while the fragment
        // instance stays the same.
        history.getChildFragmentManager().beginTransaction().detach(tab).commitNow();
        history.getChildFragmentManager().beginTransaction().attach(tab).commitNow();

        assertEquals(finished, ((Map) waitForRows(FinishedSeancesFragment.class, 1).getAdapter().getItem(0)).get("OrderId"));
    }

    @Test
    public void afterARotationTheRefreshReachesTheShownTabs() {
        String order = HistoryOrders.placeForLater();
        SingleFragmentActivity screen = screens.open(SingleFragmentActivity.class, GlobalNavigator.createActivityIntent(
                RuntimeEnvironment.getApplication(), SingleFragmentActivity.class, HistoryFragment.class, new Bundle(), "История"));
        // Recreating the activity rebuilds the history and its tabs, so history has to be looked
        // up again in the new screen.
        screen = screens.recreate(screen);
        history = (HistoryFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        showTabs();
        waitForRows(ActiveSeancesFragment.class, 1);

        cancelAndWaitForTheCancelledTab(order);
    }

    /** Cancels the order on the server; the refresh lists it first on the cancelled tab. */
    private void cancelAndWaitForTheCancelledTab(String order) {
        AppTestSupport.await(new CancelOrderRequest(AppTestSupport.params(
                "UserId", AppSettings.getUserId(), "OrderId", order)).CancelOrderData());

        // waitFor gives the refresh time to run; the order must then be the cancelled tab's only
        // row.
        ListView cancelled = waitForRows(CanceledSeancesFragment.class, 1);
        assertEquals(order, ((Map) cancelled.getAdapter().getItem(0)).get("OrderId"));
    }
}
