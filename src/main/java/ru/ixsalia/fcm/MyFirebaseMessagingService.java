/*
 * Receives Firebase Cloud Messaging pushes and turns each one into either a local broadcast to the
 * app's foreground screen or a system notification, then confirms receipt to the server. onCreate
 * registers the notification channels on API 26 and later. onMessageReceived passes the data map
 * to broadcastDialog, which picks between the broadcast and showPushNotification; the latter picks
 * between an order notification and an info notification. The order status string decides the
 * channel, or on older devices the sound, and also the CarActivityMode passed to MainActivity
 * through the notification's PendingIntent. onNewToken saves the new FCM token through
 * AppSettings.
 */
package ru.ixsalia.fcm;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.CarActivityMode;
import ru.ixsalia.activities.MainActivity;
import ru.ixsalia.commands.PushMessageReceivedRequest;
import ru.ixsalia.fragments.ActiveSeancesFragment;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * These are the keys of the push data map, and broadcastDialog reuses some of them as extra
     * names in the local broadcast, so receivers depend on these exact strings.
     */
    public static final String KEY_MESSAGE_ID = "messageId";
    public static final String KEY_MESSAGE_TEXT = "message";
    public static final String KEY_ORDER_ID = "OrderId";
    public static final String KEY_ORDER_STATUS = "OrderStatus";
    public static final String KEY_LOGIN = "login";

    /**
     * NOTIFICATION_CHANNEL_ID is the channel for info notifications and for any status
     * getChannelId does not map. An app cannot change a channel's sound or importance after it is
     * created, so different settings need a new id, and the old ids are deleted in
     * cleanUpLegacyChannels and createDefaultChannel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "taxi068_notifications_1";
    private static final String NOTIFICATION_CHANNEL_ID_LEGACY = "taxi068_notifications";
    private static final String ORDER_CREATED_CHANNEL_ID = "taxi068_order_created";
    private static final String ORDER_CANCELED_CHANNEL_ID = "taxi068_order_canceled";
    private static final String ORDER_FINISHED_CHANNEL_ID = "taxi068_order_finished";
    private static final String CAR_ASSIGNED_CHANNEL_ID = "taxi068_car_assigned";
    private static final String CAR_ARRIVED_CHANNEL_ID = "taxi068_car_arrived";
    private static final String CAR_DRIVING_CHANNEL_ID = "taxi068_car_driving";

    /**
     * These are names of raw resources, which getUriByRawName turns into android.resource URIs;
     * they are used as channel sounds on API 26 and later and as notification sounds on older
     * versions.
     */
    private static final String SOUND_ORDER_CREATED = "order_created";
    private static final String SOUND_ORDER_CANCELED = "order_canceled";
    private static final String SOUND_ORDER_FINISHED = "order_finished";
    private static final String SOUND_CAR_ASSIGNED = "car_assigned";
    private static final String SOUND_CAR_ARRIVED = "car_arrived";
    private static final String SOUND_CAR_DRIVING = "car_driving";

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from API 26. Creating a channel whose id already exists leaves its
        // importance and sound as they are, so running this on every service start does not reset
        // settings the user has changed.
        if (isNotificationChannelSupported()) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            cleanUpLegacyChannels(notificationManager);
            createDefaultChannel(notificationManager);

            createOrderStatusChannel(notificationManager, ORDER_CREATED_CHANNEL_ID, R.string.order_created_channel_name, SOUND_ORDER_CREATED);
            createOrderStatusChannel(notificationManager, ORDER_CANCELED_CHANNEL_ID, R.string.order_canceled_channel_name, SOUND_ORDER_CANCELED);
            createOrderStatusChannel(notificationManager, ORDER_FINISHED_CHANNEL_ID, R.string.order_finished_channel_name, SOUND_ORDER_FINISHED);
            createOrderStatusChannel(notificationManager, CAR_ASSIGNED_CHANNEL_ID, R.string.car_assigned_channel_name, SOUND_CAR_ASSIGNED);
            createOrderStatusChannel(notificationManager, CAR_ARRIVED_CHANNEL_ID, R.string.car_arrived_channel_name, SOUND_CAR_ARRIVED);
            createOrderStatusChannel(notificationManager, CAR_DRIVING_CHANNEL_ID, R.string.car_driving_channel_name, SOUND_CAR_DRIVING);
        }
    }

    private void cleanUpLegacyChannels(final NotificationManager notificationManager) {
        // Any Throwable from the delete is caught and logged, so a failure here does not stop the
        // channels below from being created.
        try {
            notificationManager.deleteNotificationChannel("taxi068_order_status");
        } catch (Throwable e) {
            Timber.w(e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createDefaultChannel(final NotificationManager notificationManager) {
        notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID_LEGACY);
        // The default channel has high importance and the system's default notification sound on
        // the notification stream; its legacy id is deleted first so the two do not both show in
        // system settings.
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,  getResources().getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
        Uri soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        AudioAttributes attributes = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build();
        channel.setSound(soundUri, attributes);
        notificationManager.createNotificationChannel(channel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createOrderStatusChannel(final NotificationManager notificationManager,
                                          final String id,
                                          final int name,
                                          final String sound) {
        NotificationChannel channel = new NotificationChannel(id,  getResources().getString(name), NotificationManager.IMPORTANCE_HIGH);
        Uri soundUri = getUriByRawName(sound);
        AudioAttributes attributes = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build();
        channel.setSound(soundUri, attributes);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // AppSettings is constructed with this service, and no reference is kept, before any
        // static AppSettings call made while handling the push or the token.
        initAppSettings();
        // Only the data map is passed on; the notification payload is read later only when the
        // data map has no usable message.
        Timber.d("Received remoteMessage=%s", remoteMessage.getData());
        broadcastDialog(remoteMessage.getData(), remoteMessage);
    }

    private void initAppSettings() {
        new AppSettings(this);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        initAppSettings();
        AppSettings.setFcmToken(this, token);
        Timber.d("Updated fcm token %s", token);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void showOrderNotification(final int notificationId,
                                       final String login,
                                       final String message,
                                       final String orderId,
                                       final String orderStatus,
                                       final String orderStartAddress,
                                       final String orderEndAddress,
                                       final String orderNumber) {


        if (isNotificationChannelSupported()) {
            NotificationManager notificationManager;
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // On API 26 and later the channel from getChannelId supplies the sound and importance,
            // so this branch sets neither on the builder.
            Notification.Builder builder = new Notification.Builder(this, getChannelId(orderStatus));
            builder.setAutoCancel(true) //Clear notification panel after click
                    .setContentTitle("Такси 068")
                    .setContentText(message)
                    .setCategory("msg")
                    .setSmallIcon(R.drawable.login_logo)
                    .setContentIntent(createOrderStatusIntent(notificationId, login, orderId, orderStatus, "", message, orderStartAddress, orderEndAddress, orderNumber));

            // The notification id is the current time in milliseconds truncated to int, so
            // successive notifications get different ids and do not replace one another;
            // notificationId is used only as the PendingIntent request code.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        } else {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            // Before API 26 there are no channels, so the sound comes from getSoundUri for the
            // same status and priority is set to max; a status with no mapping gives a null sound.
            builder.setSound(getSoundUri(orderStatus))
                    .setAutoCancel(true)
                    .setContentTitle("Такси 068")
                    .setContentText(message)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCategory("msg")
                    .setSmallIcon(R.drawable.login_logo)
                    .setContentIntent(createOrderStatusIntent(notificationId, login, orderId, orderStatus, "", message, orderStartAddress, orderEndAddress, orderNumber));

            notificationManagerCompat.notify((int) System.currentTimeMillis(), builder.build());
        }

    }

    @TargetApi(Build.VERSION_CODES.O)
    private void showInfoNotification(final String title,
                                       final String message) {
        // The same time-based id serves as both the notification id and the PendingIntent request
        // code.
        int id = (int) System.currentTimeMillis();
        if (isNotificationChannelSupported()) {
            NotificationManager notificationManager;
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Info notifications always use the default channel, which plays the system's default
            // sound.
            Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            builder.setAutoCancel(true) //Clear notification panel after click
                    .setContentTitle(title)
                    .setContentText(message)
                    .setCategory("msg")
                    .setSmallIcon(R.drawable.login_logo)
                    .setContentIntent(createMainScreenIntent(id, title, message));

            notificationManager.notify(id, builder.build());
        } else {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCategory("msg")
                    .setSmallIcon(R.drawable.login_logo)
                    .setContentIntent(createMainScreenIntent(id, title, message));
            notificationManagerCompat.notify(id, builder.build());
        }
    }

    private Uri getSoundUri(String orderStatus) {
        String soundName = null;
        switch (orderStatus) {
            case "1":
            case"14":
                soundName = SOUND_ORDER_FINISHED;
                break;
            case "2":
            case "11":
                soundName = SOUND_CAR_ASSIGNED;
                break;
            case "3":
            case "9":
                soundName = SOUND_CAR_ARRIVED;
                break;
            case "4":
                soundName = SOUND_CAR_DRIVING;
                break;
            case "5":
            case "6":
            case "7":
                soundName = SOUND_ORDER_CANCELED;
                break;
            case "8":
            case "12":
            case "18":
                soundName = SOUND_ORDER_CREATED;
                break;
        }

        if (soundName != null) {
            return getUriByRawName(soundName);
        } else {
            return null;
        }
    }

    private Uri getUriByRawName(final String name) {
        // getPackageName() makes the URI point at this app's own raw resources.
        return Uri.parse(String.format("android.resource://%s/raw/%s", getPackageName(), name));
    }

    private String getChannelId(final String orderStatus) {
        // Statuses here have the same groups as getSoundUri; a status not listed, such as "10",
        // falls back to the default channel and its system sound. A null status throws
        // NullPointerException when the switch runs.
        switch (orderStatus) {
            case "1":
            case"14":
                return ORDER_FINISHED_CHANNEL_ID;
            case "2":
            case "11":
                return CAR_ASSIGNED_CHANNEL_ID;
            case "3":
            case"9":
                return CAR_ARRIVED_CHANNEL_ID;
            case "4":
                return CAR_DRIVING_CHANNEL_ID;
            case "5":
            case "6":
            case "7":
                return ORDER_CANCELED_CHANNEL_ID;
            case "8":
            case "12":
            case"18":
                return ORDER_CREATED_CHANNEL_ID;
            default:
                return NOTIFICATION_CHANNEL_ID;
        }
    }

    private PendingIntent createOrderStatusIntent(final int notificationId,
                                                  final String login,
                                                  final String orderId,
                                                  final String orderStatus,
                                                  final String title,
                                                  final String text,
                                                  final String orderStartAddress,
                                                  final String orderEndAddress,
                                                  final String orderNumber) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // The order screen intent is wrapped in a TaskStackBuilder, and addParentStack adds the
        // parent activities declared for MainActivity's component, so pressing back after opening
        // the notification goes through those parents instead of leaving the app.
        Intent intent = createOrderScreenIntent(login, orderId, orderStatus, title, text, orderStartAddress, orderEndAddress, orderNumber);
        stackBuilder.addParentStack(intent.getComponent());
        stackBuilder.addNextIntent(intent);
        // The request code keeps PendingIntents for different messages apart, because intents that
        // differ only in their extras count as the same PendingIntent.
        return stackBuilder.getPendingIntent(notificationId, pendingIntentFlags());
    }

    private int pendingIntentFlags() {
        // From API 23 on only FLAG_IMMUTABLE is passed; below that FLAG_UPDATE_CURRENT is added to
        // it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    private PendingIntent createMainScreenIntent(final int notificationId,
                                                  final String title,
                                                  final String text) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // An info notification opens MainActivity with no car mode and order id "0", and the text
        // is passed under both "message" and "KEY_PUSH_TEXT".
        Intent intent = MainActivity.createIntent(this, null, "0")
                .putExtra("active", true)
                .putExtra("KEY_PUSH_TITLE", title)
                .putExtra("message", text)
                .putExtra("dialog", true)
                .putExtra("KEY_PUSH_TEXT", text);

        stackBuilder.addParentStack(intent.getComponent());
        //Привязываем наш Intent к pending intend'у
        stackBuilder.addNextIntent(intent);
        return stackBuilder.getPendingIntent(notificationId, pendingIntentFlags());
    }

    private Intent createOrderScreenIntent(final String login,
                                           final String orderId,
                                           final String orderStatus,
                                           final String title,
                                           final String text,
                                           final String orderStartAddress,
                                           final String orderEndAddress,
                                           final String orderNumber) {

        // A null or empty login, or one that matches no account, passes the current account's key.
        String userKey = !TextUtils.isEmpty(login) ? AppSettings.findUserKeyByLogin(login) : null;
        userKey = userKey != null ? userKey : AppSettings.getCurrentUserKey();

        // The status sets are checked in order: rides, then waits, then on-the-way. A status found
        // in none of them leaves the mode null, and MainActivity.createIntent gets null.
        CarActivityMode carActivityMode = null;
        if (ActiveSeancesFragment.CAR_RIDES_STATUSES.contains(orderStatus)) {
            carActivityMode = CarActivityMode.CAR_RIDES;
        } else if (ActiveSeancesFragment.CAR_WAITS_STATUSES.contains(orderStatus)) {
            carActivityMode = CarActivityMode.CAR_WAITS;
        } else if (ActiveSeancesFragment.CAR_ON_THE_WAY_STATUSES.contains(orderStatus)) {
            carActivityMode = CarActivityMode.CAR_ON_THE_WAY;
        }

        // The order data and the resolved user key are added as extras, and "message" and
        // "KEY_PUSH_TEXT" carry the same text.
        return MainActivity.createIntent(this, carActivityMode, orderId)
                .putExtra("OrderId", orderId)
                .putExtra("active", true)
                .putExtra("OrderStartAddress", orderStartAddress)
                .putExtra("OrderEndAddress", orderEndAddress)
                .putExtra("OrderNumber", orderNumber)
                .putExtra("KEY_PUSH_TITLE", title)
                .putExtra("message", text)
                .putExtra("UserKey", userKey)
                .putExtra("dialog", true)
                .putExtra("KEY_PUSH_TEXT", text);
    }

    private void sendPushConfirmation(final long messageId) {
        // The request is sent on the io scheduler and its result is observed on the main thread.
        // Success and failure are only logged, with no retry, and the subscription is not kept.
        new PushMessageReceivedRequest(messageId)
                .send()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> Timber.d("Push confirmed %d", messageId), e -> Timber.e(e, "Failed to confirm push %d", messageId));
    }

    private boolean isNotificationChannelSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private void broadcastDialog(Map<String, String> data, RemoteMessage remoteMessage) {
        Intent intent;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Only the top task is requested; with no task reported, the push always becomes a system
        // notification.
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
        if (!(taskList.size() > 0)) {
            showPushNotification(data, remoteMessage);
        } else {

            ComponentName componentInfo = (taskList.get(0)).topActivity;
            String activityName = componentInfo.getClassName();
            // The broadcast path is taken only when one of this app's own activities is in front;
            // the package names are compared ignoring case.
            if (componentInfo.getPackageName().equalsIgnoreCase(this.getPackageName())) {
                if (data.containsKey(KEY_ORDER_ID) && data.containsKey(KEY_MESSAGE_TEXT)) {
                    // MY_BROADCAST goes through LocalBroadcastManager, so only receivers inside
                    // this process get it, and no system notification is shown in this case.
                    // CLASS_NAME tells receivers which activity was on top when the push arrived.
                    intent = new Intent("MY_BROADCAST");
                    intent.putExtra("CLASS_NAME", activityName);
                    intent.putExtra(KEY_ORDER_ID, data.get(KEY_ORDER_ID));
                    intent.putExtra("OrderStartAddress", data.get("OrderStartAddress"));
                    intent.putExtra("OrderEndAddress", data.get("OrderEndAddress"));
                    intent.putExtra("OrderNumber", data.get("OrderNumber"));
                    intent.putExtra(KEY_MESSAGE_TEXT, data.get(KEY_MESSAGE_TEXT));
                    intent.putExtra(KEY_LOGIN, data.get(KEY_LOGIN));
                    LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(intent);
                } else {
                    showPushNotification(data, remoteMessage);
                }
            } else {
                showPushNotification(data, remoteMessage);
            }
        }

        // Receipt is confirmed on every path, whether the push was broadcast or shown as a
        // notification. A messageId that is not numeric makes Long.parseLong throw
        // NumberFormatException.
        if (data.containsKey(KEY_MESSAGE_ID)) {
            long messageId = Long.parseLong(data.get(KEY_MESSAGE_ID));
            sendPushConfirmation(messageId);
        }
    }

    private void showPushNotification(Map<String, String> data, RemoteMessage remoteMessage) {
        if (data != null) {
            // An order notification needs all four keys: message id, text, order id and status.
            // The login is optional and may be null.
            if (data.containsKey(KEY_MESSAGE_ID) && data.containsKey(KEY_MESSAGE_TEXT) && data.containsKey(KEY_ORDER_ID) && data.containsKey(KEY_ORDER_STATUS)) {
                long messageId = Long.parseLong(data.get(KEY_MESSAGE_ID));
                String text = data.get(KEY_MESSAGE_TEXT);
                String orderId = data.get(KEY_ORDER_ID);
                String orderStatus = data.get(KEY_ORDER_STATUS);
                String login = data.get(KEY_LOGIN);
                // An order id that is null, empty or "0" does not point to an order, so the text
                // is shown as an info notification with an empty title.
                if (orderId == null || orderId.isEmpty() || orderId.equals("0")) {
                    showInfoNotification("", text);
                } else {
                    // The message id is cast to int to serve as the request code and keeps only
                    // its low 32 bits; for example, 4294967297 becomes 1.
                    showOrderNotification((int) messageId, login, text, orderId, orderStatus, data.get("OrderStartAddress"), data.get("OrderEndAddress"), data.get("OrderNumber"));
                }
            } else if (data.containsKey(KEY_MESSAGE_TEXT)) {
                String text = data.get(KEY_MESSAGE_TEXT);
                // Data holding only a text is shown as an info notification, and an empty text
                // shows nothing.
                if (text != null && text.length() > 0) {
                    showInfoNotification("", text);
                }
            } else if (remoteMessage.getNotification() != null) {
                // With neither order keys nor a text in the data map, the title and body of the
                // notification payload are shown instead.
                showInfoNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
            }

        } else {
            // With a null data map only the notification payload is used; if that is absent too,
            // nothing is shown.
            if (remoteMessage.getNotification() != null) {
                showInfoNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
            }
        }
    }
}
