// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps, not usable off a device): receives
// the map from MapView.getMapAsync / MapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
