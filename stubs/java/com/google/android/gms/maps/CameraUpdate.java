// Stand-in for Google Maps' CameraUpdate (play-services-maps, not usable off a device): a camera move
// made by CameraUpdateFactory, applied by GoogleMap.moveCamera / animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final double TILE_SIZE = 256;

    private final LatLng target;
    /** NaN keeps the current zoom. */
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width, height, padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /**
     * The camera after this update. Bounds give their centre (mean latitude and longitude) and the
     * largest zoom at which they fit in width x height pixels less the padding on each side (a world
     * 256 px wide at zoom 0); the map clamps that zoom to its preferences.
     */
    CameraPosition apply(CameraPosition current) {
        if (bounds == null) {
            return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom);
        }
        double south = mercatorY(bounds.southwest.latitude);
        double north = mercatorY(bounds.northeast.latitude);
        LatLng centre = new LatLng(
                (bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double spanY = (north - south) / (2 * Math.PI);
        double fitX = Math.max(1, width - 2 * padding) / (TILE_SIZE * spanX);
        double fitY = Math.max(1, height - 2 * padding) / (TILE_SIZE * spanY);
        return new CameraPosition(centre, (float) (Math.log(Math.min(fitX, fitY)) / Math.log(2)));
    }

    static double mercatorY(double latitude) {
        double radians = Math.toRadians(latitude);
        return Math.log(Math.tan(Math.PI / 4 + radians / 2));
    }
}
