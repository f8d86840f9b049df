// Stand-in for Google Play services' LocationCallback (play-services-location needs Play services on a
// device): receives the updates asked for with FusedLocationProviderClient.requestLocationUpdates.
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
