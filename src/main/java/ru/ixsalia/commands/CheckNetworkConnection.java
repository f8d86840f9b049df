/*
 * Checks whether a url can be reached and hands the answer out as an RxJava Observable. The check
 * first asks the ConnectivityManager for a connected active network, then sends an HTTP request
 * with fixed timeouts. Any HTTP response, error codes included, counts as reachable. The check
 * runs only when the Observable is subscribed, on the subscribing thread.
 */
package ru.ixsalia.commands;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;

import timber.log.Timber;

/**
 * Tells whether a url answers: the device has a connected network and an HTTP request to the url
 * gets any response within the timeout.
 */
public class CheckNetworkConnection {

    /**
     * Used as both the connect timeout and the read timeout, so a silent host can hold the check
     * for about 20 s at worst.
     */
    private static final int TIMEOUT_MS = 10000;

    private final Context context;
    private final String url;

    public CheckNetworkConnection(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    private boolean isReachable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Without a connected network, no HTTP request is made.
        if (netInfo == null || !netInfo.isConnected()) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Only the arrival of a status line matters: a 404 or 500 still returns true. A
            // malformed url, a timeout or a refused connection throws an IOException and gives
            // false.
            connection.getResponseCode();
            return true;
        } catch (IOException e) {
            Timber.e(e, "CheckNetworkConnection %s", url);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public Observable<Boolean> CheckNetwork() {
        // defer postpones isReachable until subscription, so each subscriber gets a new check
        // instead of a result fixed when CheckNetwork was called.
        return Observable.defer(() -> Observable.just(isReachable()));
    }
}
