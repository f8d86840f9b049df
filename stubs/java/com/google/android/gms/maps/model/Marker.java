// Stand-in for Google Maps' Marker (play-services-maps, not usable off a device): a marker kept in its
// map's list (made by GoogleMap.addMarker) until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private final List<Marker> mapMarkers;

    /** options: what addMarker got; mapMarkers: the map's list that holds this marker. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.position = options.position;
        this.icon = options.icon;
        this.mapMarkers = mapMarkers;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
