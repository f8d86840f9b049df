/*
 * A base screen that tracks connectivity in two ways. System connectivity broadcasts are pushed
 * into a subject, and an echo request is polled every five seconds. These show a server-error
 * snackbar or replace it with a no-internet dialog. Everything started in onResume (both
 * subscriptions, the network receiver, the local receiver and the task executor) is stopped or
 * paused in onPause, so listeners live only while the screen is in the foreground. It also shows
 * push text from launch extras, reacts to app-local broadcasts and hides the soft keyboard.
 */
package ru.ixsalia.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.concurrent.TimeUnit;

import ru.ixsalia.ActivityUtils;
import ru.ixsalia.R;
import ru.ixsalia.commands.EchoRequest;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set while the server-error snackbar is on screen and reset to null when it is hidden.
     */
    protected Snackbar noConnectivitySnackbar = null;

    /**
     * Paused in onPause and drained in onResume, so work posted through getStateAwareExecutor
     * while paused waits for the next resume.
     */
    private final ActivityStateAwareExecutor stateAwareExecutor = new ActivityStateAwareExecutor();
    private Subscription echoSubscription = null;
    private Subscription hasNetworkSubscription = null;
    /**
     * Does not replay, so only events emitted while hasNetworkSubscription is active reach the UI.
     */
    private final PublishSubject<Boolean> hasNetworkSubject = PublishSubject.create();

    protected FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Shows a dialog only when the text extra is non-empty. A missing title becomes an empty
     * title, while a title with no text shows nothing at all.
     */
    protected void showPushContent() {
        if (getIntent().hasExtra(KEY_PUSH_TITLE) || getIntent().hasExtra(KEY_PUSH_TEXT)) {
            String title = getIntent().getStringExtra(KEY_PUSH_TITLE);
            String text = getIntent().getStringExtra(KEY_PUSH_TEXT);
            if (!TextUtils.isEmpty(text)) {
                new AlertDialog.Builder(this)
                        .setTitle(title == null ? "" : title)
                        .setMessage(text == null ? "" : text)
                        .setPositiveButton(R.string.common_button_ok, (dialogInterface, which) ->
                                dialogInterface.dismiss())
                        .show();
            }
        }
    }

    protected AlertDialog noInternetDialog;
    public static final String KEY_PUSH_TITLE = "KEY_PUSH_TITLE";
    public static final String KEY_PUSH_TEXT = "KEY_PUSH_TEXT";

    /**
     * Registered only for MY_BROADCAST through LocalBroadcastManager, so it sees app-local intents
     * only. Intents without a "CLASS_NAME" extra are ignored.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MY_BROADCAST)) {
                if (intent.hasExtra("CLASS_NAME")) {
                    ActivityUtils.showDialogOnBroadcast(BaseActivity.this, intent);
                }
            }
        }
    };

    public static final String MY_BROADCAST = "MY_BROADCAST";

    /**
     * On API 17 and above, the dismiss listener closes this screen and opens MainActivity on any
     * dismissal, including back or an outside tap. Below that the builder has no dismiss listener,
     * so only the OK button navigates.
     */
    protected void showOrderLoadFailedDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.common_error)
                    .setMessage(R.string.common_order_error)
                    .setPositiveButton("OK", (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setOnDismissListener(dialog -> {
                        finish();
                        startActivity(new Intent(BaseActivity.this, MainActivity.class));
                    })
                    .show();
        } else {
            new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.common_error)
                    .setMessage(R.string.common_order_error)
                    .setPositiveButton("OK", (dialog, which) -> {
                        finish();
                        startActivity(new Intent(BaseActivity.this, MainActivity.class));
                    })
                    .show();
        }
    }

    // BroadcastReceiver для получения данных о подключении к Интернету
    private final BroadcastReceiver networkChange = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only DISCONNECTED and CONNECTED emit. Intermediate states such as CONNECTING leave
            // the current UI as it is.
            NetworkInfo info = intent.getParcelableExtra("networkInfo");
            if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                hasNetworkSubject.onNext(false);
            } else if (info.getState() == NetworkInfo.State.CONNECTED) {
                hasNetworkSubject.onNext(true);
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so that layout inflation for this activity goes through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The subject subscription starts before the receiver is registered, so no network event
        // can be emitted without a subscriber.
        startHasNetworkSubscription();
        startEchoSubscription();

        registerReceiver(networkChange, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Runs the queued tasks only after connectivity tracking is active again.
        stateAwareExecutor.onResume();

        LocalBroadcastManager.getInstance(BaseActivity.this).registerReceiver(
                receiver, new IntentFilter(MY_BROADCAST));
    }

    /**
     * Subscribe to no connection and connection error
     */
    private void startEchoSubscription() {
        // Cancels any earlier stream so only one poll runs. The first tick comes after 1 s and
        // then every 5 s. switchMap drops a request still pending when the next tick arrives: a
        // request started at 1 s that takes 7 s is cancelled at 6 s. An error ends the stream and
        // shows the snackbar, and polling resumes only on the next onResume or network recovery.
        endEchoSubscription();
        echoSubscription = Observable.interval(1, 5, TimeUnit.SECONDS)
                .switchMap(e -> new EchoRequest().getEchoData())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(hasConnection -> {
                    // A null result counts as no connection.
                    if (Boolean.TRUE.equals(hasConnection)) {
                        hideNoConnectivitySnackbar();
                    } else {
                        showNoConnectivitySnackbar();
                    }
                }, e -> showNoConnectivitySnackbar());
    }

    /**
     * Subscribe to active connection status changes
     */

    private void startHasNetworkSubscription() {
        // Avoids stacking a second observer on the shared subject when onResume runs again.
        endHasNetworkSubscription();
        hasNetworkSubscription = hasNetworkSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(hasConnection -> {
                            if (hasConnection) {
                                hideNoConnectivitySnackbar();
                                // Polling was stopped by the offline branch, so it has to restart
                                // here.
                                startEchoSubscription();
                                // The dialog is non-null only after an offline event, so the toast
                                // appears only when recovering, not on every connected event.
                                if (noInternetDialog != null) {
                                    noInternetDialog.dismiss();
                                    noInternetDialog = null;
                                    Toast.makeText(this,"Соединение восстановлено",Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Polling stops while there is no network. The snackbar is hidden
                                // so the no-internet dialog takes its place; one shown before is
                                // replaced, not left behind.
                                endEchoSubscription();
                                hideNoConnectivitySnackbar();
                                if (noInternetDialog != null) {
                                    noInternetDialog.dismiss();
                                }
                                // Kept so the next connected event can dismiss it.
                                noInternetDialog = ActivityUtils.noInternetDialog(this);
                            }
                        },
                        e -> {
                        });
    }

    /**
     * Used before each restart and in onPause. The field is not cleared, and later calls
     * unsubscribe the same object again.
     */
    private void endEchoSubscription() {
        if (echoSubscription != null) {
            echoSubscription.unsubscribe();
        }
    }

    private void endHasNetworkSubscription() {
        if (hasNetworkSubscription != null) {
            hasNetworkSubscription.unsubscribe();
        }
    }

    private void showNoConnectivitySnackbar() {

        View rootView = findViewById(android.R.id.content);

        // The echo poll fails every five seconds while the server is unreachable. This check
        // reuses the visible snackbar instead of stacking new ones, and the indefinite duration
        // keeps it up until it is hidden.
        if (noConnectivitySnackbar == null || !noConnectivitySnackbar.isShown()) {
            noConnectivitySnackbar =
                    Snackbar.make(rootView, "Не удалось подключиться к серверу, пожалуйста, проверьте интернет-соединение", Snackbar.LENGTH_INDEFINITE);
            noConnectivitySnackbar.show();
        }
    }

    private void hideNoConnectivitySnackbar() {
        // Clearing the field makes the next show build a fresh snackbar.
        if (noConnectivitySnackbar != null) {
            noConnectivitySnackbar.dismiss();
            noConnectivitySnackbar = null;
        }
    }

    @Override
    protected void onPause() {
        // Teardown mirrors onResume, so nothing keeps updating the UI of a paused screen.
        endEchoSubscription();
        endHasNetworkSubscription();

        unregisterReceiver(networkChange);

        // From here on, execute queues tasks instead of running them.
        stateAwareExecutor.onPause();

        // Subclasses can set receiver to null; in that case nothing is unregistered.
        if(receiver != null) {
            LocalBroadcastManager
                    .getInstance(this)
                    .unregisterReceiver(receiver);
        }

        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void hideSoftKeyboard() {
        // Does nothing when no view has focus, because the window token comes from the focused
        // view.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Callers post UI work here so it is held while the activity is paused.
     */
    public ActivityStateAwareExecutor getStateAwareExecutor() {
        return stateAwareExecutor;
    }
}
