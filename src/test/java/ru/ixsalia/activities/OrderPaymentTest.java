/*
 * Covers two online payments: placing a new order with an unbound card as the default, and paying
 * an existing order from its details. In both, the app begins the payment and the bank page is
 * left through BankPageSupport with the success URL. The dialog then shown depends on whether the
 * server has the operation marked paid, not on that URL. dialogMessage reads the message of the
 * latest dialog.
 */
package ru.ixsalia.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.cards.PaymentWebActivity;
import ru.ixsalia.cards.NotBoundedBankCard;
import ru.ixsalia.cards.PaymentType;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.BankPageSupport;
import ru.ixsalia.testsupport.HistoryOrders;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

/** Paying for an order online: ElCardPayBegin, the bank page, ElCardPayVerify and its result dialog. */
@RunWith(RobolectricTestRunner.class)
public class OrderPaymentTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static String dialogMessage() {
        // android.R.id.message is the framework's message view in an alert dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void anOrderPaymentTheBankLeavesUnpaidShowsTheDeclinedDialog() {
        // The payment methods screen made a card without a binding the default.
        AppSettings.setDefaultPaymentType(PaymentType.CARD_ONLINE);
        AppSettings.setDefaultPaymentCardId(NotBoundedBankCard.NOT_BOUNDED_ID);
        // These addresses carry only a name and coordinates, with no street or house ids.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupOrderActivity.class)
                .putExtra("address", new ClientAddress("Невский проспект", new LatLng(59.9343, 30.3351)))
                .putExtra("to_address", new ClientAddress("Московский вокзал", new LatLng(59.9301, 30.3622)));
        SetupOrderActivity activity = screens.open(SetupOrderActivity.class, intent);
        View btnCreateOrder = activity.findViewById(R.id.btnCreateOrder);
        AppTestSupport.waitFor(() -> btnCreateOrder.isEnabled() && btnCreateOrder.getVisibility() == View.VISIBLE);

        btnCreateOrder.performClick();
        // The server never marks this operation paid, so the success URL still leads to the
        // declined dialog with the server's error text.
        BankPageSupport.returnFromBankPage(activity, PaymentWebActivity.SUCCESS_URL);

        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.order_details_screen_payment_declined_message_with_error, "Оплата не завершена"),
                dialogMessage());
    }

    @Test
    public void anOrderPaymentTheBankConfirmsShowsSuccessOnTheOrderDetails() {
        // For later: an order searching a car now would leave the details for the search screen.
        String orderId = HistoryOrders.placeForLater("PayMethodId", "4", "OnlinePayBindingId", "ONLINE");
        DetailedHistoryActivity activity = screens.open(DetailedHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailedHistoryActivity.class)
                        .putExtra("OrderId", orderId));
        // vPay is shown once the details have loaded an order that can still be paid.
        View vPay = activity.findViewById(R.id.vPay);
        AppTestSupport.waitFor(() -> vPay.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.btnPay).performClick();
        // The bank page must be open before markPaid, so that lastOperationId is the operation
        // this payment began.
        BankPageSupport.awaitBankPage(activity);
        server.get().markPaid(server.get().lastOperationId());
        BankPageSupport.returnFromBankPage(activity, PaymentWebActivity.SUCCESS_URL);

        // The alert dialog is polled because the verify result comes back after the return from
        // the bank page.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.order_details_screen_payment_successful), dialogMessage());
        // A confirmed payment also hides the pay block.
        assertEquals(View.GONE, vPay.getVisibility());
    }
}
