package ru.ixsalia;

import android.app.Application;
import android.content.Context;

import timber.log.Timber;

/**
 * Builds Hawk before any screen or request reads AppSettings, keeps the application context for
 * code without one (LoginRequest), and sends Timber's log to logcat (one tree per process).
 */
public class MyApplication extends Application {

    public static Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        // AppSettings builds Hawk unless it is already built.
        new AppSettings(this);
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
    }
}
