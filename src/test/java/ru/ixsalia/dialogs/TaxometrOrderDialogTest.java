/*
 * Drives SetupOrderActivity through placing a one-address order and checks that
 * TaxometrOrderDialog stands between the create button and the order. The dialog shows the first
 * tariff's taximeter terms, and nothing is started until its positive button is pressed.
 * Confirming places the order and opens the car search. The status is then read back from the
 * server with GetOrderStatusRequest under the OrderId handed to that screen.
 */
package ru.ixsalia.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.SearchAutoActivity;
import ru.ixsalia.activities.SetupOrderActivity;
import ru.ixsalia.commands.GetOrderStatusRequest;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TaxometrOrderDialogTest {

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
    public void oneAddressOrderAsksThroughTheDialogAndIsPlacedOnConfirm() {
        // Only a start address is passed, which makes this the one-address order for which the
        // dialog is shown.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupOrderActivity.class)
                .putExtra("address", new ClientAddress("Невский проспект", new LatLng(59.9343, 30.3351)));
        SetupOrderActivity activity = screens.open(SetupOrderActivity.class, intent);
        View btnCreateOrder = activity.findViewById(R.id.btnCreateOrder);
        // The screen enables and shows the create button only after its own asynchronous loading,
        // so the test polls for both conditions.
        AppTestSupport.waitFor(() -> btnCreateOrder.isEnabled() && btnCreateOrder.getVisibility() == View.VISIBLE);

        btnCreateOrder.performClick();
        // Runs the queued main-thread work so the dialog fragment is committed and showing before
        // it is looked up.
        ShadowLooper.idleMainLooper();

        // The dialog is found by the tag "dialog" in the activity's support fragment manager.
        TaxometrOrderDialog dialog = (TaxometrOrderDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // The first tariff's taxometer description, as the stand-in server's tariffs give it.
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Подача 100 ₽, далее 25 ₽ за км"));
        // No screen has been started yet: placing the order waits for the dialog's answer.
        assertNull(shadowOf(activity).getNextStartedActivity());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Placing the order is asynchronous, so the test polls for a recorded start; peek leaves
        // the intent for getNextStartedActivity below.
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // Placed for now, so the order goes to the car search.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchAutoActivity.class.getName(), next.getComponent().getClassName());
        HashMap<String, Object> status = AppTestSupport.await(new GetOrderStatusRequest(AppTestSupport.params(
                "UserId", AppSettings.getUserId(), "OrderId", next.getStringExtra("OrderId"))).GetOrderStatusData());
        assertEquals("1", status.get("code"));
        // The order exists on the server under the OrderId passed to the car search, with the
        // status code the server gives a newly placed order.
        assertEquals("8", status.get("StatusCode"));
    }
}
