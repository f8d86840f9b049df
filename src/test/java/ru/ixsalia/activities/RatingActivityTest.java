/*
 * Drives rating an order from its history details through RatingActivity, then checks that the
 * stars reach the details screen and stay stored on the server. Each test signs in, places a
 * finished order with HistoryOrders and opens DetailedHistoryActivity for it. The test then taps
 * the rating button and opens RatingActivity with the intent the details screen started for a
 * result. The star count shown on the details screen is read from the drawable resource of its
 * rating button, so a 4-star rating appears as R.drawable.ic_star_4. The last test breaks the
 * login during the first send to reach the error path, then checks that a cleared comment leaves
 * the server order with no evaluation text.
 */
package ru.ixsalia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.commands.GetOrderRequest;
import ru.ixsalia.structures.OrderPathPoint;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.HistoryOrders;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest {

    @Rule
    public final StandInServer server = new StandInServer();
    @Rule
    public final Screens screens = new Screens();

    @Before
    public void setUp() {
        // State is reset before signing in, so the sign-in below is the only account state the
        // tests start from.
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
    }

    /**
     * The order id travels as the OrderId extra. The method returns only once vMain is visible, so
     * callers read views of a screen whose order has loaded.
     */
    private DetailedHistoryActivity openDetails(String orderId) {
        DetailedHistoryActivity details = screens.open(DetailedHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailedHistoryActivity.class).putExtra("OrderId", orderId));
        AppTestSupport.waitFor(() -> details.findViewById(R.id.vMain).getVisibility() == View.VISIBLE);
        return details;
    }

    private static int stars(DetailedHistoryActivity details) {
        // Robolectric's shadow drawable reports the resource the drawable was created from. The
        // tests compare it with ic_star_0 to ic_star_5; for example, a 4-star order yields
        // R.drawable.ic_star_4.
        return shadowOf(((FloatingActionButton) details.findViewById(R.id.fabRating)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Opens the rating screen the details started, checks its two addresses, sends the stars and
     * waits until it closes with OK.
     */
    private RatingActivity rate(Intent started, String from, String to, int stars) {
        // Opening the intent the details screen started gives RatingActivity the same extras the
        // details screen sent, including the order's addresses.
        RatingActivity rating = screens.open(RatingActivity.class, started);
        assertEquals(from, ((TextView) rating.findViewById(R.id.tvAddress1_rating)).getText().toString());
        assertEquals(to, ((TextView) rating.findViewById(R.id.tvAddress2_rating)).getText().toString());
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(stars);
        // The click is followed by waiting for isFinishing, because the send goes to the server
        // before the screen closes with its result.
        rating.findViewById(R.id.btnGiveRating).performClick();
        AppTestSupport.waitFor(rating::isFinishing);
        // The result intent stays on the shadow so the caller can hand it back to the details
        // screen.
        assertEquals(Activity.RESULT_OK, shadowOf(rating).getResultCode());
        return rating;
    }

    @Test
    public void aRatingIsStoredOnTheServerAndShownOnTheDetails() {
        String orderId = HistoryOrders.placeFinished(server.get());
        DetailedHistoryActivity details = openDetails(orderId);
        assertEquals(R.drawable.ic_star_0, stars(details));

        details.findViewById(R.id.fabRating).performClick();
        // This call removes the recorded start, and it keeps the intent so receiveResult can match
        // it to the same request.
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
        RatingActivity rating = rate(started.intent, "Садовая улица, 1", "Морская улица, 5", 4);
        // receiveResult delivers RatingActivity's result intent to the details screen as the
        // platform would, and the next line checks that the button shows 4 stars without a reload.
        shadowOf(details).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(rating).getResultIntent());
        assertEquals(R.drawable.ic_star_4, stars(details));
        // stored: the order's details show it when they are opened again
        assertEquals(R.drawable.ic_star_4, stars(openDetails(orderId)));
    }

    @Test
    public void aSingleAddressOrderIsRatedWithAnEmptyTo() {
        // Only one path point is placed, so the rating screen must show an empty second address
        // rather than repeat the first.
        String orderId = HistoryOrders.placeFinished(server.get(),
                "OrderPath", Collections.singletonList(new OrderPathPoint(1001, (byte) 1)));
        DetailedHistoryActivity details = openDetails(orderId);

        details.findViewById(R.id.fabRating).performClick();
        // The result is not fed back here, so the check that follows reopens the details and reads
        // the stars the server stored.
        rate(shadowOf(details).getNextStartedActivityForResult().intent, "Садовая улица, 1", "", 5);
        assertEquals(R.drawable.ic_star_5, stars(openDetails(orderId)));
    }

    @Test
    public void aFailedSendShowsAnErrorAndASecondSendWithTheCommentClearedSendsNone() {
        String orderId = HistoryOrders.placeFinished(server.get());
        DetailedHistoryActivity details = openDetails(orderId);
        details.findViewById(R.id.fabRating).performClick();
        // Opened directly instead of through rate, because the first send is expected to fail and
        // the screen must stay open.
        RatingActivity rating = screens.open(RatingActivity.class, shadowOf(details).getNextStartedActivityForResult().intent);
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(3);
        EditText comment = rating.findViewById(R.id.etxtComment);
        comment.setText("Долго ждали");
        // The server loses the login and the app's re-login fails once: the send ends in an error.
        String password = AppSettings.getPassword();
        server.get().forgetLogins();
        AppSettings.setPassword("outdated");
        rating.findViewById(R.id.btnGiveRating).performClick();
        // The toast text is the only sign of the failure that the test waits on; the screen is
        // still open after it.
        AppTestSupport.waitFor(() -> "Произошла ошибка".equals(ShadowToast.getTextOfLatestToast()));

        // With the real password back, the re-login succeeds and the second send goes through with
        // the 3 stars set before.
        AppSettings.setPassword(password);
        // Clearing the field, rather than opening a new screen, tests that the text from the
        // failed send is not reused.
        comment.setText("");
        rating.findViewById(R.id.btnGiveRating).performClick();
        AppTestSupport.waitFor(rating::isFinishing);
        // The order is read straight from the server, and a null EvaluationText shows that no
        // comment was stored by either send.
        assertNull(AppTestSupport.await(new GetOrderRequest(AppTestSupport.params(
                "UserId", AppSettings.getUserId(), "OrderId", Long.valueOf(orderId))).GetOrderData()).get("EvaluationText"));
    }
}
