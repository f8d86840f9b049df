/*
 * Tests the order details screen against orders placed on the server with the HistoryOrders
 * helpers. open builds the intent from OrderId and an optional active flag, then waits for the
 * main view. The tests read the map, address list, labels, actions menu and the cancel and pay
 * buttons. One test installs an RxJava TestScheduler as the computation scheduler to drive status
 * refresh, and tearDown resets RxJavaHooks so later tests get the normal scheduler back.
 */
package ru.ixsalia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.cards.PaymentWebActivity;
import ru.ixsalia.commands.GetOrderStatusRequest;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.structures.OrderTemplate;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.HistoryOrders;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class DetailedHistoryActivityTest {

    @Rule
    public final StandInServer server = new StandInServer();
    @Rule
    public final Screens screens = new Screens();

    private DetailedHistoryActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
    }

    @After
    public void tearDown() {
        RxJavaHooks.reset();
    }

    /**
     * The active extra is added only when true, otherwise the intent lacks it entirely. vMain
     * turning visible is taken as the order's data being shown.
     */
    private void open(String orderId, boolean active) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailedHistoryActivity.class)
                .putExtra("OrderId", orderId);
        if (active) {
            intent.putExtra("active", true);
        }
        activity = screens.open(DetailedHistoryActivity.class, intent);
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.vMain).getVisibility() == View.VISIBLE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The map lives in a platform MapFragment, so it is found through getFragmentManager.
     * getMapAsync may call back later, hence the wait.
     */
    private GoogleMap map() {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        AppTestSupport.waitFor(() -> map.get() != null);
        return map.get();
    }

    /**
     * Creates and binds a fresh row with view type 0 rather than reading laid-out children, so any
     * position can be read whatever the list has laid out.
     */
    private static View addressRow(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, position);
        return row.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheOrdersPointsAndRouteOnTheMapAndItsDataInTheLists() {
        // The cost comes from an order placed with the same option. The finished order splits it
        // as 50 by the first pay type and the rest by the second, so a cost of 300 is shown as
        // "(50 ₽ / 250 ₽)".
        long cost = Long.parseLong(HistoryOrders.place("AdditionEquip", "1").get("Cost").toString());
        // the same path and option, paid by bonuses and cash
        String orderId = HistoryOrders.placeFinished(server.get(), "Comment", "Позвонить у подъезда", "AdditionEquip", "1",
                "PayMethodId", "21", "TypePayID1", "2", "TypePayID2", "1", "Money_PayID1", 50, "Money_PayID2", cost - 50);

        open(orderId, false);

        GoogleMap map = map();
        LatLng from = new LatLng(59.9395, 30.3165);
        LatLng to = new LatLng(59.9372, 30.3120);
        // Markers are in path order, pickup first, with a single polyline from one to the other.
        assertEquals(2, map.getMarkers().size());
        assertEquals(from, map.getMarkers().get(0).getPosition());
        assertEquals(to, map.getMarkers().get(1).getPosition());
        assertEquals(1, map.getPolylines().size());
        assertEquals(Arrays.asList(from, to), map.getPolylines().get(0).getPoints());

        RecyclerView rvAddresses = activity.findViewById(R.id.rvAddresses);
        assertEquals(2, rvAddresses.getAdapter().getItemCount());
        View first = addressRow(rvAddresses, 0);
        assertEquals("Садовая улица, 1", text(first, R.id.tvAddressPrimary));
        assertEquals("Морская улица, 5", text(addressRow(rvAddresses, 1), R.id.tvAddressPrimary));
        // the star makes the address a favourite
        first.findViewById(R.id.ivFavorite).performClick();
        assertEquals("Садовая улица, 1", AppSettings.getFavoriteAddresses().get(0).getStreetAndHomeNum());
        assertEquals("Эконом", text(R.id.tvTariff));
        assertEquals("Детское кресло", text(R.id.tvEquipments));
        assertEquals(cost + " ₽", text(R.id.tvPrice));
        assertEquals("Бонусы и наличные (50 ₽ / " + (cost - 50) + " ₽)", text(R.id.tvPayMethod));
        assertEquals("Позвонить у подъезда", text(R.id.tvComment));
        // a client without a name: the passenger is the phone alone
        assertEquals(AppSettings.getPhone(), text(R.id.tvClient));
        // The car label is three words, a line break, then a plate pattern ending in 78. Only the
        // format is checked, since the car comes from the server.
        assertTrue(text(R.id.tvAuto).matches("\\S+ \\S+ \\S+\n. \\d{3} .. 78"));
        assertTrue(text(R.id.tvDriver).matches("\\S+ \\S+"));
        // The action bar title repeats the order date.
        assertEquals(text(R.id.tvDate), activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btnCancelOrder).getVisibility());
        // The status label can fill in after vMain shows, so it is waited for.
        AppTestSupport.waitFor(() -> text(R.id.tvStatus).equals("Завершен"));
    }

    @Test
    public void statusLabelFollowsTheServer() {
        // Swaps the computation scheduler so that timed refreshes run only when the test advances
        // time.
        TestScheduler time = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(scheduler -> time);
        String orderId = HistoryOrders.placeForLater();

        open(orderId, true);
        AppTestSupport.waitFor(() -> text(R.id.tvStatus).equals("Принят"));

        // The server moves the order on. The new label appears once the TestScheduler is advanced
        // 10 seconds and the refresh runs.
        server.get().advanceOrder(Long.parseLong(orderId));
        time.advanceTimeBy(10, TimeUnit.SECONDS);
        AppTestSupport.waitFor(() -> text(R.id.tvStatus).equals("Машина едет к клиенту"));
    }

    @Test
    public void anOrderSearchingForACarNowMovesToTheSearchScreen() {
        // An order placed with place(), opened as active, makes the screen hand over to
        // SearchAutoActivity with the same OrderId and finish.
        String orderId = HistoryOrders.place().get("OrderId").toString();

        open(orderId, true);
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchAutoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(orderId, next.getStringExtra("OrderId"));
        assertTrue(activity.isFinishing());
    }
    /** Picks an entry of the actions menu and returns the template it made. */
    private OrderTemplate pickAction(int item) {
        // The actions menu is a list dialog. Idling shows it before its list is clicked.
        activity.findViewById(R.id.fabOptions).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
        // Item 0 saves a template, read back through the first id in AppSettings' order id list.
        // Any other item starts SetupOrderActivity with the template in its data extra, and that
        // intent is consumed here.
        if (item == 0) {
            return AppSettings.getTemplate(AppSettings.getListOrderId().get(0));
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupOrderActivity.class.getName(), next.getComponent().getClassName());
        return (OrderTemplate) next.getSerializableExtra("data");
    }

    private static List<String> streets(List<ClientAddress> addresses) {
        List<String> streets = new ArrayList<>();
        for (ClientAddress address : addresses) {
            streets.add(address.getStreetAndHomeNum());
        }
        return streets;
    }

    @Test
    public void actionsSaveATemplateAndRepeatOrReturnTheOrderInTheSetupScreen() {
        // Tariff 2 is checked on the returned template to show the order's tariff is kept.
        String orderId = HistoryOrders.placeFinished(server.get(), "TariffId", "2");
        open(orderId, false);
        List<String> route = Arrays.asList("Садовая улица, 1", "Морская улица, 5");

        OrderTemplate template = pickAction(0);
        assertEquals(orderId, template.getOrderId());
        assertEquals(route, streets(template.getPoints()));

        // Item 1 repeats the order: its template is handed to a real SetupOrderActivity, whose
        // path adapter lists the same two streets in order.
        SetupOrderActivity setup = screens.open(SetupOrderActivity.class,
                new Intent(activity, SetupOrderActivity.class).putExtra("data", pickAction(1)));
        assertEquals(route, streets(setup.rvPathAdapter.getAll()));

        // Item 2 gives the same points reversed, keeping the tariff.
        OrderTemplate back = pickAction(2);
        assertEquals(Arrays.asList("Морская улица, 5", "Садовая улица, 1"), streets(back.getPoints()));
        assertEquals("2", back.getTariffId());
    }

    @Test
    public void cancelCancelsAnActiveOrderOnTheServer() {
        String orderId = HistoryOrders.placeForLater();
        open(orderId, true);

        // The server gives code 5 after the cancel, and the app marks its history for refresh.
        assertEquals("5", cancelAndReadStatus(orderId, AppSettings.getUserId()));
        assertTrue(AppSettings.isRefreshHistory());
    }

    /** Cancels the shown order by its button and the confirmation; returns its status code on the server. */
    private String cancelAndReadStatus(String orderId, long userId) {
        activity.findViewById(R.id.btnCancelOrder).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes once the cancel completes, so the status is read only after that,
        // under the given user id.
        AppTestSupport.waitFor(() -> activity.isFinishing());
        return AppTestSupport.await(new GetOrderStatusRequest(AppTestSupport.params(
                "UserId", userId, "OrderId", orderId)).GetOrderStatusData()).get("StatusCode").toString();
    }

    @Test
    public void anotherAccountsOrderIsCancelledOnThatAccount() {
        // The owner's key is taken before signing in as a second account. The screen gets it
        // through UserKey, and the status is read back under the owner's user id.
        String owner = AppSettings.getCurrentUserKey();
        String orderId = HistoryOrders.placeForLater();
        AppTestSupport.signIn(server.get(), "9002223344");
        activity = screens.open(DetailedHistoryActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DetailedHistoryActivity.class).putExtra("OrderId", orderId).putExtra("UserKey", owner).putExtra("active", true));
        AppTestSupport.waitFor(() -> text(R.id.tvStatus).equals("Принят"));

        assertEquals("5", cancelAndReadStatus(orderId, AppSettings.getUserId(owner)));
    }

    @Test
    public void anOrderPaidOnlineOffersThePaymentThatOpensTheBanksPage() {
        // Pay method 4 is the one this test treats as online payment, for which the pay block is
        // shown.
        String orderId = HistoryOrders.placeForLater("PayMethodId", "4");
        open(orderId, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vPay).getVisibility());

        activity.findViewById(R.id.btnPay).performClick();
        // The bank page is started for a result, so the for-result queue is checked.
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        assertEquals(PaymentWebActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
