/*
 * Decides at app start whether the device must register or can go straight to the main screen.
 * onCreate prepares a one-second delay thread and, when a network is active, calls checkUserInfo;
 * otherwise it only shows a toast and stays. checkUserInfo sends a registration request when the
 * stored credentials are incomplete, unconfirmed or temporary. Its subscriber saves the returned
 * user and password and opens LoginActivity. With complete credentials the delay thread opens
 * MainActivity instead. Each Rx chain here works on the io scheduler and delivers callbacks on the
 * main thread, where the toasts and activity starts happen.
 */
package ru.ixsalia.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import java.util.HashMap;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.commands.CheckNetworkConnection;
import ru.ixsalia.commands.RegisterApplicationRequest;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SplashActivity extends BaseActivity {

    /**
     * Hold whichever request was subscribed last. Each new request overwrites both.
     */
    private Subscription subscription;
    private Subscriber subscriber;
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    /**
     * inputs is reused as the request body and cleared before each registration. outputs holds the
     * map from the latest onNext.
     */
    private HashMap<String, Object> inputs = new HashMap<>();
    private HashMap<String, Object> outputs = new HashMap<>();
    private Thread delay;
    private AppSettings appSettings;
    /**
     * Set from each probe's onNext and read in checkCounter and checkServer. counter counts
     * finished network probes.
     */
    private boolean isNetworkEnabled = false;
    private boolean isServerEnabled = false;
    private int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        appSettings = new AppSettings(getApplicationContext());

        // The thread is only created here. checkUserInfo starts it, and a Thread can be started
        // once. The finally block opens MainActivity even if the sleep is interrupted, unless the
        // splash screen has finished meanwhile (onPause).
        delay = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (!isFinishing()) {
                        Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(mainIntent);
                        finish();
                    }
                }
            }
        };
        if (isOnline())
            checkUserInfo();
        else
            Toast.makeText(SplashActivity.this, "Проверьте интернет-соединение.", Toast.LENGTH_SHORT).show();

    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network. A connection that is
        // still connecting counts as online, so registration can start before it is fully up.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause keeps the splash out of the back stack. This also runs when the
        // splash itself starts LoginActivity or MainActivity.
        finish();
    }

    private void RegisterApplication() {
        subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                // Both keys must be present. Otherwise registration counts as failed, and the user
                // stays on the splash with a toast.
                if (outputs.containsKey("User") && outputs.containsKey("Password")) {
                    AppSettings.setDefaultPassword(outputs.get("Password").toString());
                    AppSettings.setDefaultUser(outputs.get("User").toString());
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    finish();
                } else
                    Toast.makeText(SplashActivity.this, "Ошибка регистрации устройства", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onError(Throwable e) {
                // No retry follows, so the splash stays on screen until the user leaves it.
                Toast.makeText(SplashActivity.this, "error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(HashMap<String, Object> hashMap) {
                // Clearing first means only the latest emission's entries remain, never merged
                // with an earlier response.
                outputs.clear();
                outputs.putAll(hashMap);
            }
        };
        inputs.clear();
        // The request carries a fixed system id and this device's id from AppSettings.
        inputs.put("SysId", "10002");
        inputs.put("AppId", AppSettings.getDeviceId(this));

        subscription = new RegisterApplicationRequest(inputs).
                RegisterApplicationData().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        // Only the registration subscription is collected here; the probe subscriptions are only
        // kept in the subscription field.
        compositeSubscription.add(subscription);
    }

    private void checkNetwork(String url) {
        subscriber = new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                // Completion and error both count as one finished probe, so checkCounter runs
                // either way.
                counter++;
                checkCounter();
            }

            @Override
            public void onError(Throwable e) {
                counter++;
                checkCounter();
            }

            @Override
            public void onNext(Boolean b) {
                isNetworkEnabled = b;
            }
        };
        subscription = new CheckNetworkConnection(this, url).CheckNetwork().subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(subscriber);
    }

    private void checkServer(String url) {
        subscriber = new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                if (isNetworkEnabled && isServerEnabled)
                    checkUserInfo();
                else
                    checkUserInfo();
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Boolean b) {
                isServerEnabled = b;

            }
        };
        subscription = new CheckNetworkConnection(this, url).CheckNetwork().subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(subscriber);
    }

    private void checkCounter() {

        // After the first probe (counter 1), a reachable network moves on to the server probe,
        // while an unreachable one retries the network probe once. After that retry (counter 2), a
        // success moves on to the server probe and a second failure only shows a toast.
        if (counter == 1) {

            if (isNetworkEnabled)
                checkServer("http://testapi.dispatch.example:5440");
            else
                checkNetwork("http://ya.ru");
        }
        if (counter == 2) {
            if (isNetworkEnabled)
                checkServer("http://testapi.dispatch.example:5440");
            else
                Toast.makeText(this, "Интернет недоступен", Toast.LENGTH_SHORT).show();

        }

    }

    private void checkUserInfo() {
        // Any one of five conditions triggers registration. For example, a saved user and password
        // with the SMS step not yet confirmed still leads to RegisterApplication.
        if (AppSettings.getUser() == null ||
                AppSettings.getUser().isEmpty() ||
                (AppSettings.getPassword() == null ||
                        AppSettings.getPassword().isEmpty()) ||
                !appSettings.getSMSConfirmed() ||
                AppSettings.getIsTemp()
                ) {
            RegisterApplication();
        } else {
            // All checks passed, so only the one-second wait stands between the splash and
            // MainActivity.
            delay.start();
        }
    }

}
