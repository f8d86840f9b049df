/*
 * Tests the car-search screen that follows an order placed for now. setUp signs in, places the
 * order through HistoryOrders and grants both location permissions. It then opens
 * SearchAutoActivity with the intent its own createIntent builds, and both tests share orderId and
 * activity. One test waits until the map shows markers and ground overlays, advances the order on
 * the server and expects a hand-over to CarActivity. The other cancels through the confirmation
 * dialog and checks the order's status on the server.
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

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.commands.GetOrderStatusRequest;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.HistoryOrders;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SearchAutoActivityTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Rule
    public final Screens screens = new Screens();

    /**
     * The id is kept as a string because it goes into the screen's intent and is compared with the
     * OrderId extra; advanceOrder parses it to a long.
     */
    private String orderId;
    private SearchAutoActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
        // An order for now: the server puts it in the car search (status 8).
        orderId = HistoryOrders.place().get("OrderId").toString();

        // Permissions are granted before the screen is created, so its location checks already
        // pass when it opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = screens.open(SearchAutoActivity.class,
                SearchAutoActivity.createIntent(RuntimeEnvironment.getApplication(), orderId));
    }

    /**
     * The status is asked of the server directly rather than read from the screen, and toString is
     * applied because the map holds the code as an Object.
     */
    private String serverStatusCode() {
        return AppTestSupport.await(new GetOrderStatusRequest(AppTestSupport.params(
                "UserId", AppSettings.getUserId(), "OrderId", orderId)).GetOrderStatusData()).get("StatusCode").toString();
    }

    @Test
    public void searchShowsNearbyCarsUntilTheServerAssignsACarThenTheCarScreenOpens() {
        // The map arrives in a callback, and the waitFor lambda reads it afterwards; the
        // AtomicReference gives both an effectively final holder.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(map::set);
        // The pickup marker and the cars of the order's tariff around it.
        AppTestSupport.waitFor(() -> map.get() != null && !map.get().getMarkers().isEmpty()
                && !map.get().getGroundOverlays().isEmpty());
        // Nothing is started and the screen is still open before the server moves the order, so
        // the start checked below is caused by advanceOrder.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        server.get().advanceOrder(Long.parseLong(orderId));
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CarActivity.class.getName(), next.getComponent().getClassName());
        // The car screen is opened in the CAR_RIDES mode and receives the same order id.
        assertEquals(CarActivityMode.CAR_RIDES, next.getSerializableExtra("CarActivityMode"));
        assertEquals(orderId, next.getStringExtra("OrderId"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelCancelsTheOrderOnTheServerAndOpensTheMainScreen() {
        activity.findViewById(R.id.btnCancelOrder).performClick();
        // Running the looper shows the confirmation dialog before the test takes the latest one.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // After the cancel, the server's status code for the order is "5", where the search status
        // was 8.
        assertEquals("5", serverStatusCode());
    }
}
