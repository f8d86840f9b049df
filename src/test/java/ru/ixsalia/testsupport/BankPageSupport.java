package ru.ixsalia.testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.ixsalia.R;
import ru.ixsalia.activities.cards.PaymentWebActivity;

/** The host's and the bank's part around PaymentWebActivity, whose WebView loads no page under Robolectric. */
public final class BankPageSupport {

    private BankPageSupport() {
    }

    /** Waits until the caller has started the bank page (PaymentWebActivity) for a result. */
    public static Intent awaitBankPage(Activity caller) {
        AppTestSupport.waitFor(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(caller).peekNextStartedActivityForResult().intent;
        assertEquals(PaymentWebActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Opens the bank page the caller started, checks that its WebView loaded the form URL, lets the
     * bank redirect it to returnUrl, hands its result back to the caller and closes the finished
     * page, as Android would.
     */
    public static void returnFromBankPage(Activity caller, String returnUrl) {
        Intent intent = awaitBankPage(caller);
        shadowOf(caller).getNextStartedActivityForResult();
        ActivityController<PaymentWebActivity> controller = Robolectric.buildActivity(PaymentWebActivity.class, intent).setup();
        PaymentWebActivity page = controller.get();
        WebView wvPayment = page.findViewById(R.id.wvPayment);
        assertEquals(intent.getStringExtra(PaymentWebActivity.KEY_URL), shadowOf(wvPayment).getLastLoadedUrl());

        shadowOf(wvPayment).getWebViewClient().shouldOverrideUrlLoading(wvPayment, returnUrl);

        assertTrue(page.isFinishing());
        shadowOf(caller).receiveResult(intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        controller.pause().stop().destroy();
    }
}
