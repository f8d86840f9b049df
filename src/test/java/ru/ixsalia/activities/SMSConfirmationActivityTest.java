/*
 * Tests the SMS confirmation step that ordering goes through when the signed-in account's SMS flag
 * is off. setUp signs in and then clears the flag, so the create button on the order screen starts
 * SMSConfirmationActivity instead of placing the order. The first test requests a code, enters the
 * code the server holds for the phone, returns OK to the order screen and expects it to go on to
 * the car search. The second test destroys a confirmation screen while its code request is out and
 * checks that the reply does not change it.
 */
package ru.ixsalia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

/** Confirming the phone while ordering, for an account whose phone is not confirmed. */
@RunWith(RobolectricTestRunner.class)
public class SMSConfirmationActivityTest {

    /**
     * The phone is ten digits; the server keys its codes by "8" followed by it, so lookups add
     * that prefix.
     */
    private static final String PHONE = "9001112233";

    @Rule
    public final StandInServer server = new StandInServer();

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), PHONE);
        // The flag is cleared after signIn, so whatever signing in records, the account starts
        // unconfirmed.
        AppSettings.setSMSConfirmed(false);
    }

    @Test
    public void orderingAsksForTheCodeAndIsPlacedOnceThePhoneIsConfirmed() {
        // Only a pickup address is passed, with no destination or tariff.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupOrderActivity.class)
                .putExtra("address", new ClientAddress("Невский проспект", new LatLng(59.9343, 30.3351)));
        SetupOrderActivity order = screens.open(SetupOrderActivity.class, intent);
        View btnCreateOrder = order.findViewById(R.id.btnCreateOrder);
        // The button must be both enabled and visible before the click, or the click would start
        // nothing.
        AppTestSupport.waitFor(() -> btnCreateOrder.isEnabled() && btnCreateOrder.getVisibility() == View.VISIBLE);
        btnCreateOrder.performClick();
        // The started intent is kept as request, so receiveResult further down can match the
        // result to it.
        Intent request = shadowOf(order).getNextStartedActivity();
        assertEquals(SMSConfirmationActivity.class.getName(), request.getComponent().getClassName());

        SMSConfirmationActivity confirmation = screens.open(SMSConfirmationActivity.class, request);
        View loadingPanel = confirmation.findViewById(R.id.loadingPanel);
        View rlConfirm = confirmation.findViewById(R.id.rlConfirm);
        // The loading panel is hidden at first, shown as soon as the code is requested, and hidden
        // again once the code entry block rlConfirm appears.
        assertEquals(View.GONE, loadingPanel.getVisibility());
        ((TextView) confirmation.findViewById(R.id.etPhone)).setText(PHONE);
        confirmation.findViewById(R.id.btnGetCode).performClick();
        assertEquals(View.VISIBLE, loadingPanel.getVisibility());
        AppTestSupport.waitFor(() -> rlConfirm.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, loadingPanel.getVisibility());

        ((TextView) confirmation.findViewById(R.id.etCode)).setText(server.get().smsCode("8" + PHONE));
        confirmation.findViewById(R.id.btnConfirmCode).performClick();
        // Confirming the code goes to the server, so the test waits for the screen to finish
        // before it reads the result code.
        AppTestSupport.waitFor(confirmation::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirmation).getResultCode());
        // The flag is read through an AppSettings instance built on the confirmation screen's
        // context.
        assertTrue(new AppSettings(confirmation).getSMSConfirmed());

        // Back on the order screen the order is placed.
        shadowOf(order).receiveResult(request, Activity.RESULT_OK, null);
        // Peeking leaves the intent in place, so the next line can take it and check its class.
        AppTestSupport.waitFor(() -> shadowOf(order).peekNextStartedActivity() != null);
        assertEquals(SearchAutoActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aScreenClosedWhileTheCodeIsAskedForIsLeftAlone() throws InterruptedException {
        // Built without an intent; setup runs create, start and resume before the phone is typed.
        ActivityController<SMSConfirmationActivity> closed = Robolectric.buildActivity(SMSConfirmationActivity.class).setup();
        ((TextView) closed.get().findViewById(R.id.etPhone)).setText(PHONE);
        closed.get().findViewById(R.id.btnGetCode).performClick();
        // The screen is destroyed right after the code request goes out, before any reply can
        // arrive.
        closed.pause().stop().destroy();

        // The reply would come meanwhile.
        for (int i = 0; i < 200; i++) {
            // Each pass runs whatever the reply posted to the main looper, and the sleep gives
            // background work time; 200 passes of 10 ms allow about two seconds.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // rlConfirm still GONE shows the reply left the destroyed screen unchanged.
        assertEquals(View.GONE, closed.get().findViewById(R.id.rlConfirm).getVisibility());
    }
}
