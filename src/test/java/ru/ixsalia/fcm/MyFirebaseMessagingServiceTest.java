/*
 * Tests how MyFirebaseMessagingService handles order pushes, plain notification pushes and new
 * tokens. setUp signs in, turns the payment hint off, places an order whose id every order push
 * carries, and grants location permissions. With MainActivity on top of the app's task, an order
 * push shows an in-app dialog and posts no notification. In the background, it posts a
 * notification on its own channel. The tests then follow the dialog's link or the notification's
 * content intent into the screen it opens and check the extras, including the current account's
 * UserKey.
 */
package ru.ixsalia.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.CarActivity;
import ru.ixsalia.activities.CarActivityMode;
import ru.ixsalia.activities.DetailedHistoryActivity;
import ru.ixsalia.activities.MainActivity;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.HistoryOrders;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

/** The push host's part is played here: it creates the service and hands it the messages. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Rule
    public final Screens screens = new Screens();

    /**
     * The application context, used both for system services and for the settings read through
     * AppSettings.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Id of the order placed in setUp; orderPush sends it as both OrderId and OrderNumber.
     */
    private String orderId;

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
        // The payment hints were seen: the main screen starts nothing of its own.
        AppSettings.setShowQrPaymentHint(RuntimeEnvironment.getApplication(), false);
        // Places a real order of the signed-in account, so the pushes below refer to an order the
        // server knows.
        orderId = HistoryOrders.place().get("OrderId").toString();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private MyFirebaseMessagingService service() {
        // Each call builds a fresh service through its lifecycle, so onCreate has run before any
        // message is handed to it.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /** A push about the order, as the server sends it (no login: the current account's order). */
    private RemoteMessage orderPush(String messageId, String status, String text) {
        // RemoteMessage is built from a Bundle, so each push data key is set as a Bundle string.
        Bundle data = new Bundle();
        data.putString("messageId", messageId);
        data.putString("OrderId", orderId);
        data.putString("OrderStatus", status);
        data.putString("OrderNumber", orderId);
        data.putString("OrderStartAddress", "Невский проспект, 1");
        data.putString("OrderEndAddress", "Литейный проспект, 2");
        data.putString("message", text);
        return new RemoteMessage(data);
    }

    private static Dialog shownOrderDialog() {
        // Searches every dialog Robolectric recorded as shown for one still showing that has the
        // go-to-order link; returns null when there is none.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.txt_goto_order) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        // Reads a TextView's text; an id missing from the dialog's layout ends in a
        // NullPointerException.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void orderPushWithTheAppInFrontShowsTheDialogAndGoToOrderOpensTheOrder() {
        Activity front = screens.open(MainActivity.class, null);
        // The system lists the app's task with this screen on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = front.getComponentName();
        // Reporting this task as running puts MainActivity in front, and the test expects the push
        // to go to a dialog rather than to a notification.
        shadowOf(context.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));

        service().onMessageReceived(orderPush("1", "8", "Заказ принят"));
        // The dialog is shown through the main looper, so queued work must run before it can be
        // found.
        ShadowLooper.idleMainLooper();

        Dialog dialog = shownOrderDialog();
        assertNotNull(dialog);
        assertEquals("Заказ принят", text(dialog, R.id.txt_order_notification_description));
        assertEquals("Заказ №" + orderId, text(dialog, R.id.txt_order_notification_id));
        // With the app in front, no system notification is posted for the push.
        assertTrue(shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        dialog.findViewById(R.id.txt_goto_order).performClick();
        // The link starts the order details from the front screen, and UserKey ties it to the
        // account that got the push.
        Intent details = shadowOf(front).getNextStartedActivity();
        assertEquals(DetailedHistoryActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(AppSettings.getCurrentUserKey(), details.getStringExtra("UserKey"));
        DetailedHistoryActivity screen = screens.open(DetailedHistoryActivity.class, details);
        // The order loads for the current account: the details replace the progress.
        AppTestSupport.waitFor(() -> screen.findViewById(R.id.vMain).getVisibility() == View.VISIBLE);
    }

    @Test
    public void carPushInTheBackgroundPostsANotificationWhoseTapOpensTheCarScreen() {
        // Moving the order on gives the server a message for it, and the id of that message is
        // sent as the push's messageId.
        server.get().advanceOrder(Long.parseLong(orderId));
        long messageId = server.get().lastMessageId(Long.parseLong(orderId));

        service().onMessageReceived(orderPush(String.valueOf(messageId), "2", "Машина назначена"));

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // With no screen in front, the push becomes a notification on the car-assigned channel,
        // whose sound is the app's car_assigned raw resource.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("taxi068_car_assigned", notification.getChannelId());
        assertTrue(notifications.getNotificationChannel("taxi068_car_assigned").getSound().toString().endsWith("/raw/car_assigned"));
        // The service confirms the messageId to the server in the background, so the test polls
        // until the server records it.
        AppTestSupport.waitFor(() -> server.get().messageConfirmed(messageId));

        // The notification's PendingIntent keeps the intent it was made from, so opening
        // MainActivity with that intent replays a tap.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppSettings.getCurrentUserKey(), tapped.getStringExtra("UserKey"));
        MainActivity main = screens.open(MainActivity.class, tapped);
        ShadowLooper.idleMainLooper();
        // The tapped intent makes MainActivity start CarActivity in rides mode for the pushed
        // order and show the order dialog with the push text.
        Intent car = shadowOf(main).getNextStartedActivity();
        assertEquals(CarActivity.class.getName(), car.getComponent().getClassName());
        assertEquals(CarActivityMode.CAR_RIDES, car.getSerializableExtra("CarActivityMode"));
        assertEquals(orderId, car.getStringExtra("OrderId"));
        assertEquals("Машина назначена", text(shownOrderDialog(), R.id.txt_order_notification_description));
    }

    @Test
    public void infoPushPostsANotificationWhoseTapShowsItsTitleAndText() {
        Bundle data = new Bundle();
        // Keys with the gcm.n. prefix make this a notification message with a title and a body,
        // not an order push.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Акция");
        data.putString("gcm.n.body", "Скидка в выходные");

        service().onMessageReceived(new RemoteMessage(data));

        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // A plain notification push goes on its own channel, apart from the order channels.
        assertEquals("taxi068_notifications_1", notification.getChannelId());
        MainActivity main = screens.open(MainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent());
        ShadowLooper.idleMainLooper();
        // Opening the info notification starts no other screen; its title and body appear in a
        // dialog over MainActivity.
        assertNull(shadowOf(main).getNextStartedActivity());
        boolean shown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            // A dialog counts only if both its alert title and its message match, and |= keeps the
            // result true once any dialog has matched.
            shown |= title != null && "Акция".contentEquals(title.getText())
                    && "Скидка в выходные".equals(text(dialog, android.R.id.message));
        }
        assertTrue(shown);
    }

    @Test
    public void newTokenIsStoredAndSentAtLogin() {
        // The service stores the token at once; the server learns it only when an account next
        // logs in.
        service().onNewToken("token-1");

        assertEquals("token-1", AppSettings.getFcmToken(context));
        // Signing in with another phone sends the stored token, and the server records it under
        // the new user id.
        AppTestSupport.signIn(server.get(), "9004445566");
        assertEquals("token-1", server.get().appToken(AppSettings.getUserId()));
    }
}
