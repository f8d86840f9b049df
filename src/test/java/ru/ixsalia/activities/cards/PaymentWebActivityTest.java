/*
 * Opens the payment web screen with a bank form address and drives its WebViewClient by hand,
 * calling the page-start, page-finish and URL-override callbacks the WebView would call. One test
 * checks that the loading indicator and the WebView swap visibility across a page load. The other
 * checks two addresses: one that only shares a prefix with the success address is left to load,
 * and the failure address finishes the screen as canceled with its query parameters in the result.
 */
package ru.ixsalia.activities.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import ru.ixsalia.R;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.Screens;

/** The bank page: its loading indicator and the return addresses, driven as the WebView would. */
@RunWith(RobolectricTestRunner.class)
public class PaymentWebActivityTest {

    /**
     * The address the screen is opened with; the tests pass it back to the callbacks as the page
     * being loaded.
     */
    private static final String FORM_URL = "https://api.backend.example:13440/bank/form?operation=1";

    @Rule
    public final Screens screens = new Screens();

    private PaymentWebActivity activity;
    private WebView wvPayment;
    private WebViewClient client;

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        activity = screens.open(PaymentWebActivity.class, PaymentWebActivity.getCallingIntent(
                RuntimeEnvironment.getApplication(), "Оплата заказа", FORM_URL));
        wvPayment = activity.findViewById(R.id.wvPayment);
        // The client is read from the WebView's shadow after the screen opens, so the tests call
        // the same client the activity installed.
        client = shadowOf(wvPayment).getWebViewClient();
    }

    @Test
    public void theLoadingIndicatorShowsWhileAPageLoads() {
        View pbLoading = activity.findViewById(R.id.pbPaymentLoading);

        client.onPageStarted(wvPayment, FORM_URL, null);
        assertEquals(View.VISIBLE, pbLoading.getVisibility());
        assertEquals(View.GONE, wvPayment.getVisibility());

        client.onPageFinished(wvPayment, FORM_URL);
        assertEquals(View.GONE, pbLoading.getVisibility());
        assertEquals(View.VISIBLE, wvPayment.getVisibility());
    }

    @Test
    public void theFailureAddressClosesCanceledWithItsQueryWhileALookalikeLoadsOn() {
        // SUCCESS_URL with extra characters appended only shares a prefix with it, so the override
        // returns false, the WebView would load it, and the activity keeps running.
        assertFalse(client.shouldOverrideUrlLoading(wvPayment, PaymentWebActivity.SUCCESS_URL + "ful"));
        assertFalse(activity.isFinishing());

        // The reason key appears twice, but the expected result map holds only the first value,
        // declined.
        assertTrue(client.shouldOverrideUrlLoading(wvPayment, PaymentWebActivity.FAILURE_URL + "?reason=declined&reason=x"));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(Map.of("reason", "declined"),
                shadowOf(activity).getResultIntent().getSerializableExtra(PaymentWebActivity.PAYMENT_RESULT));
    }
}
