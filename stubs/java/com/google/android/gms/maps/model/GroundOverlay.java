// Stand-in for Google Maps' GroundOverlay (play-services-maps, not usable off a device): an overlay
// kept in its map's list (made by GoogleMap.addGroundOverlay) until remove(); its state can change.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {

    private final BitmapDescriptor image;
    private final float zIndex;
    private final List<GroundOverlay> mapOverlays;
    private LatLng position;
    private float width;
    private float height;
    private float bearing;
    private float transparency;

    /** options: what addGroundOverlay got; mapOverlays: the map's list that holds this overlay. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> mapOverlays) {
        this.image = options.image;
        this.zIndex = options.zIndex;
        this.position = options.position;
        this.width = options.width;
        this.height = options.height;
        this.bearing = options.bearing;
        this.transparency = options.transparency;
        this.mapOverlays = mapOverlays;
    }

    public void setDimensions(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public void remove() {
        mapOverlays.remove(this);
    }
}
