// Stand-in for Google Play services' LocationRequest (play-services-location needs Play services on a
// device): how often updates are wanted. The fastest interval is the least time between two updates
// asked of LocationManager; the priority is kept but every enabled provider is used.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval;
    long fastestInterval = -1;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** The least time between updates: the fastest interval when set, else the interval. */
    long minTime() {
        return fastestInterval >= 0 ? fastestInterval : interval;
    }
}
