/*
 * Checks the order messages screen in three cases: opened from the order details and listing the
 * server's messages about an order, still loading across a pause and resume, and showing an error
 * toast when the request fails. Each test places an order for later through HistoryOrders. The
 * first two tests advance it on the server, which yields the two messages the list expects. row
 * reads a row's text by creating and binding its own view holder, so it does not depend on which
 * rows the RecyclerView has laid out.
 */
package ru.ixsalia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.HistoryOrders;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OrderMessagesActivityTest {

    @Rule
    public final StandInServer server = new StandInServer();
    @Rule
    public final Screens screens = new Screens();

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
    }

    private static String row(RecyclerView list, int position, int id) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is created for the position's own view type, so the row binds into the layout
        // it uses in the list.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheMessagesTheServerSentAboutTheOrder() {
        String orderId = HistoryOrders.placeForLater();
        // One advance after placing adds the second message, "Машина в пути", after "Заказ
        // принят".
        server.get().advanceOrder(Long.parseLong(orderId));
        DetailedHistoryActivity details = screens.open(DetailedHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailedHistoryActivity.class).putExtra("OrderId", orderId));
        // vMain becomes visible once the order details have loaded.
        AppTestSupport.waitFor(() -> details.findViewById(R.id.vMain).getVisibility() == View.VISIBLE);

        details.findViewById(R.id.fabScroll).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        OrderMessagesActivity activity = screens.open(OrderMessagesActivity.class, intent);
        RecyclerView messages = activity.findViewById(R.id.rv_messages);
        // Both messages must arrive before any row is read.
        AppTestSupport.waitFor(() -> messages.getAdapter().getItemCount() == 2);

        assertEquals("Заказ № " + orderId + ": Заказ принят", row(messages, 0, R.id.text_message));
        assertTrue(row(messages, 1, R.id.text_message).startsWith("Машина в пути: "));
        assertEquals("Диспетчерская", row(messages, 1, R.id.text_sender));
        // This is "8" followed by the phone signed in with in setUp.
        assertEquals("89001112233", row(messages, 1, R.id.textView));
        // The title repeats the order date shown on the details screen.
        assertEquals(((TextView) details.findViewById(R.id.tvDate)).getText().toString(),
                activity.getSupportActionBar().getTitle().toString());
    }

    private static Intent messagesOf(String orderId) {
        return new Intent(RuntimeEnvironment.getApplication(), OrderMessagesActivity.class).putExtra("OrderId", orderId);
    }

    @Test
    public void messagesStillLoadAfterAPauseWhileLoading() {
        String orderId = HistoryOrders.placeForLater();
        server.get().advanceOrder(Long.parseLong(orderId));
        // The request waits until the screen has been paused and resumed.
        Runnable release = AppTestSupport.holdRequests();
        ActivityController<OrderMessagesActivity> controller =
                Robolectric.buildActivity(OrderMessagesActivity.class, messagesOf(orderId)).setup();
        controller.pause().resume();
        // The request is released only after the pause and resume, so the reply reaches the
        // resumed screen.
        release.run();
        RecyclerView messages = controller.get().findViewById(R.id.rv_messages);
        try {
            AppTestSupport.waitFor(() -> messages.getAdapter().getItemCount() == 2);
        } finally {
            // This controller is built outside the Screens rule, so it is torn down here even if
            // the wait fails.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aFailedRequestShowsAnError() {
        String orderId = HistoryOrders.placeForLater();
        // The server loses the login and the app's re-login fails: the request ends in an error.
        server.get().forgetLogins();
        AppSettings.setPassword("outdated");
        screens.open(OrderMessagesActivity.class, messagesOf(orderId));
        // The toast is polled because the failure arrives after the screen has opened.
        AppTestSupport.waitFor(() -> "Произошла ошибка".equals(ShadowToast.getTextOfLatestToast()));
    }
}
