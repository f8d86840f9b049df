/*
 * Drives CarActivity through an order's life under Robolectric. setUp signs in, creates an order
 * on the server that the StandInServer rule runs, and installs held delays. Each test then moves
 * the order's status on the server with advanceTo and uses pollUntil to let the held delays pass
 * until the screen shows the result. openCarScreen opens the screen and waits for both its map and
 * its car text. The map it captures is what markedAt and the map checks read, so it must run
 * before them.
 */
package ru.ixsalia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.commands.CancelOrderRequest;
import ru.ixsalia.commands.CreateOrderRequest;
import ru.ixsalia.commands.GetOrderRequest;
import ru.ixsalia.commands.GetOrderStatusRequest;
import ru.ixsalia.structures.OrderPathPoint;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.HeldDelays;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

/** The car screen following an order as the stand-in server moves it on. */
@RunWith(RobolectricTestRunner.class)
public class CarActivityTest {
    /**
     * Points of the created order's path. markedAt compares marker positions with exact LatLng
     * equality, so markers must sit on exactly these values.
     */
    private static final LatLng PICKUP = new LatLng(59.9343, 30.3351);
    private static final LatLng DESTINATION = new LatLng(59.9393, 30.3161);

    @Rule
    public final StandInServer server = new StandInServer();

    @Rule
    public final Screens screens = new Screens();

    /**
     * Installed at the end of setUp and removed in tearDown. While installed, the app's scheduled
     * delays pass only when a test calls elapse.
     */
    private HeldDelays delays;
    /**
     * Taken from the created order's OrderId. Intents carry it as a string, and advanceTo parses
     * it to a long.
     */
    private String orderId;
    private CarActivity activity;
    /**
     * Captured by openCarScreen and null before it. markedAt and the polyline and overlay checks
     * need it set.
     */
    private GoogleMap map;

    @Before
    public void setUp() {
        // Clears whatever earlier tests left, so the user id and phone read from AppSettings below
        // belong to this sign-in.
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9004445566");
        // An order for now from the pickup to the destination: the server starts the car search.
        HashMap<String, Object> created = AppTestSupport.await(new CreateOrderRequest(AppTestSupport.params(
                "UserId", AppSettings.getUserId(), "TariffId", "1", "PayMethodId", "1",
                "ClientPhone", AppSettings.getPhone(), "OrderPath", Arrays.asList(
                        new OrderPathPoint(1, (byte) 1, PICKUP.latitude, PICKUP.longitude),
                        new OrderPathPoint(1, (byte) 2, DESTINATION.latitude, DESTINATION.longitude))))
                .CreateOrderData());
        orderId = created.get("OrderId").toString();
        // Location permissions are granted before any screen of the test is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Installed as the last step of setUp, and uninstalled in tearDown so the next test starts
        // without held delays.
        delays = HeldDelays.install();
    }

    @After
    public void tearDown() {
        HeldDelays.uninstall();
    }

    /** Lets the polling periods pass until the screen shows what is expected. */
    private void pollUntil(BooleanSupplier shown) {
        // Each check first elapses the held delays, so every retry of waitFor lets one more
        // polling period pass before the screen is read again.
        AppTestSupport.waitFor(() -> {
            delays.elapse();
            return shown.getAsBoolean();
        });
    }

    private void advanceTo(String statusCode) {
        // advanceOrder returns the status it moved to, so a test fails at once if the order lands
        // elsewhere. The tests always step 2, 3, 4, 1, so calling advanceTo("3") right after setUp
        // would fail on a returned 2.
        assertEquals(statusCode, String.valueOf(server.get().advanceOrder(Long.parseLong(orderId))));
    }

    private void openCarScreen(Intent intent) {
        activity = screens.open(CarActivity.class, intent);
        // getMapAsync may call back later, so the map is caught in a reference and pollUntil waits
        // for it along with non-empty car text.
        AtomicReference<GoogleMap> ready = new AtomicReference<>();
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(ready::set);
        pollUntil(() -> ready.get() != null && !text(R.id.tvCar).isEmpty());
        map = ready.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Checks every marker on the map, using exact LatLng equality with no tolerance.
     */
    private boolean markedAt(LatLng point) {
        return map.getMarkers().stream().anyMatch(marker -> point.equals(marker.getPosition()));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call yields the one
     * started after it.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The first idle lets the confirmation dialog show before its positive button is looked up.
     * The second runs that button's handler before the test checks what followed.
     */
    private void confirmCancel() {
        activity.findViewById(R.id.btnCancelOrder).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theCarScreenFollowsTheOrderFromTheSearchToTheEndOfTheRide() {
        // The flow starts on the search screen. Advancing to status 2 makes it start the car
        // screen and finish, and that very intent is what openCarScreen opens.
        ActivityController<SearchAutoActivity> search = Robolectric.buildActivity(SearchAutoActivity.class,
                SearchAutoActivity.createIntent(RuntimeEnvironment.getApplication(), orderId)).setup();
        advanceTo("2");
        pollUntil(() -> shadowOf(search.get()).peekNextStartedActivity() != null);
        assertTrue(search.get().isFinishing());
        Intent carScreen = shadowOf(search.get()).getNextStartedActivity();
        // The search screen is destroyed before the car screen opens, so only the car screen is
        // live while held delays elapse.
        search.pause().stop().destroy();
        openCarScreen(carScreen);

        // The car is on its way: its data as the server holds it for the order.
        HashMap<String, Object> order = AppTestSupport.await(new GetOrderRequest(AppTestSupport.params(
                "UserId", AppSettings.getUserId(), "OrderId", Long.valueOf(orderId))).GetOrderData());
        assertEquals(order.get("Car"), text(R.id.tvCar));
        // The plate is split across two views. The server's GosNumber must equal the number, one
        // space, then a region of exactly two characters.
        assertEquals(order.get("GosNumber"), text(R.id.tvCarNumber) + " " + text(R.id.tvCarNumberRegion));
        assertEquals(2, text(R.id.tvCarNumberRegion).length());
        assertEquals("Водитель: " + order.get("Driver"), text(R.id.tvDriverName));
        // Minutes and kilometres vary with the car's position, so only the format is matched. The
        // first argument puts the actual text in the failure message.
        assertTrue(text(R.id.tvStatus), text(R.id.tvStatus).matches("Автомобиль приедет через \\d+ мин"));
        assertTrue(text(R.id.tvStatusDetails), text(R.id.tvStatusDetails).matches("Автомобиль в \\d+([.,]\\d)? км от вас"));
        assertTrue(shown(R.id.btnCancelOrder));
        assertTrue(markedAt(PICKUP));
        // One ground overlay, plus a route polyline through pickup then destination in that order.
        assertEquals(1, map.getGroundOverlays().size());
        assertEquals(Arrays.asList(PICKUP, DESTINATION), map.getPolylines().get(0).getPoints());

        // At status 3 the screen shows the waiting text, empty details and the cancel button. The
        // car data is unchanged.
        advanceTo("3");
        pollUntil(() -> text(R.id.tvStatus).equals("Автомобиль ожидает"));
        assertEquals(order.get("Car"), text(R.id.tvCar));
        assertEquals("", text(R.id.tvStatusDetails));
        assertTrue(shown(R.id.btnCancelOrder));

        // At status 4 the arrival and distance texts replace the waiting ones and cancel is
        // hidden.
        advanceTo("4");
        pollUntil(() -> text(R.id.tvStatus).startsWith("Прибытие через"));
        assertTrue(text(R.id.tvStatusDetails), text(R.id.tvStatusDetails).matches("До места назначения \\d+([.,]\\d)? км"));
        assertFalse(shown(R.id.btnCancelOrder));
        // The marker may move on a later poll than the texts, so this waits rather than asserting
        // once.
        pollUntil(() -> markedAt(DESTINATION) && !markedAt(PICKUP));

        // Stepping from 4 to 1 ends the ride.
        advanceTo("1");
        pollUntil(() -> text(R.id.tvStatus).equals("Ваша поездка окончена"));
        assertFalse(shown(R.id.btnCancelOrder));
        // A minute of main-looper time passes after the end text. By then the screen has started
        // MainActivity and is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEndedOrdersScreenClosedWithinTheMinuteOpensNoMainScreenLater() {
        // The order is taken through every status to the end before any screen exists, then the
        // screen is opened directly in ORDER_ENDED mode.
        for (String status : new String[] {"2", "3", "4", "1"}) {
            advanceTo(status);
        }
        ActivityController<CarActivity> ended = Robolectric.buildActivity(CarActivity.class, CarActivity.createIntent(
                RuntimeEnvironment.getApplication(), CarActivityMode.ORDER_ENDED, orderId)).setup();
        // Destroyed at once. After the same minute that opens the main screen in the first test,
        // nothing may be started.
        ended.pause().stop().destroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(shadowOf(ended.get()).getNextStartedActivity());
    }

    @Test
    public void cancelWhileTheCarIsOnItsWayCancelsTheOrderAndOpensTheMainScreen() {
        advanceTo("2");
        // Opened directly in CAR_RIDES mode at status 2, without going through the search screen.
        openCarScreen(CarActivity.createIntent(RuntimeEnvironment.getApplication(), CarActivityMode.CAR_RIDES, orderId));

        confirmCancel();
        // No held delay is elapsed here. The wait is only for the main-screen intent that follows
        // the cancel.
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The status is read back from the server, which must give code 5 after the cancel.
        assertEquals("5", AppTestSupport.await(new GetOrderStatusRequest(AppTestSupport.params(
                "UserId", AppSettings.getUserId(), "OrderId", orderId)).GetOrderStatusData()).get("StatusCode"));
    }

    @Test
    public void whileTheCarWaitsTheButtonsCallTheDispatcherAndOpenTheOrderDetails() {
        advanceTo("2");
        // advanceOrder moves one status per call, so status 3 is reached through 2.
        advanceTo("3");
        openCarScreen(CarActivity.createIntent(RuntimeEnvironment.getApplication(), CarActivityMode.CAR_WAITS, orderId));

        // In CAR_WAITS the same cancel button and confirmation start a dial intent instead.
        // fabCall dials the same number.
        confirmCancel();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+70000000000", dial.getDataString());

        activity.findViewById(R.id.fabCall).performClick();
        assertEquals("tel:+70000000000", nextStarted().getDataString());

        activity.findViewById(R.id.fabOrder).performClick();
        Intent details = nextStarted();
        assertEquals(DetailedHistoryActivity.class.getName(), details.getComponent().getClassName());
        // The details screen is asked not to refresh its status, and the car screen stays open
        // beneath it.
        assertTrue(details.getBooleanExtra(DetailedHistoryActivity.KEY_DISABLE_STATUS_REFRESH, false));
        assertEquals(orderId, details.getStringExtra("OrderId"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anOrderCancelledElsewhereOpensItsDetails() {
        advanceTo("2");
        openCarScreen(CarActivity.createIntent(RuntimeEnvironment.getApplication(), CarActivityMode.CAR_RIDES, orderId));

        // The order is cancelled by a direct request, not through the screen. A later poll sees
        // this, opens the order's details and finishes the screen.
        AppTestSupport.await(new CancelOrderRequest(AppTestSupport.params(
                "UserId", AppSettings.getUserId(), "OrderId", orderId)).CancelOrderData());
        pollUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent details = nextStarted();
        assertEquals(DetailedHistoryActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(orderId, details.getStringExtra("OrderId"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pollingGoesOnAfterAFailedRequest() {
        advanceTo("2");
        openCarScreen(CarActivity.createIntent(RuntimeEnvironment.getApplication(), CarActivityMode.CAR_RIDES, orderId));

        // Waits until the screen's next poll is held 10 seconds ahead, so the broken login below
        // affects that poll.
        AppTestSupport.waitFor(() -> delays.holding(10, TimeUnit.SECONDS));
        // The server loses the login and the app's re-login fails once: the next poll ends in an error.
        String password = AppSettings.getPassword();
        server.get().forgetLogins();
        AppSettings.setPassword("outdated");
        // Lets the held poll run against the lost login.
        delays.elapse();
        // The poll is tried again 10 s later.
        AppTestSupport.waitFor(() -> delays.holding(10, TimeUnit.SECONDS));

        // With the password restored, re-login can succeed. The status change to 3 reaching the
        // screen shows polling went on after the error.
        AppSettings.setPassword(password);
        advanceTo("3");
        pollUntil(() -> text(R.id.tvStatus).equals("Автомобиль ожидает"));
    }
}
