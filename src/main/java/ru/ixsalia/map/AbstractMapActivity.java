/*
 * Base activity that embeds a MapView, forwards the activity's lifecycle to it, and keeps
 * myLocation updated from the fused location provider while the activity is resumed. The map comes
 * asynchronously: mapOnCreate asks for it, onMapReady stores it in mapController, and until then
 * the helpers fall back to myLocation or DEFAULT_LOCATION. Location updates start in onResume and
 * again after the permission result, and they stop in onPause. Subclasses learn of each fix
 * through onMyLocationUpdated, and they draw a route with updateOrderRoute.
 */
package ru.ixsalia.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

import ru.ixsalia.PermissionUtils;
import ru.ixsalia.R;
import ru.ixsalia.activities.BaseActivity;

/**
 * Activity twin of AbstractMapFragment: hosts the MapView with id map, forwards the activity
 * lifecycle to it and tracks the device location. Subclasses call mapOnCreate right after
 * setContentView.
 */
abstract public class AbstractMapActivity extends BaseActivity implements
        OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener
{
    /**
     * Shares the fallback point with the fragment version, so both screens open at the same place
     * without a fix.
     */
    public static final LatLng DEFAULT_LOCATION = AbstractMapFragment.DEFAULT_LOCATION;

    /**
     * Matched in onRequestPermissionsResult so that results of other permission requests are
     * passed over.
     */
    protected final static int LOCATION_PERMISSION_REQUEST_CODE = 123;

    protected GoogleMap mapController;
    protected MapView mapView;

    /**
     * Null until the first fix arrives.
     */
    protected LatLng myLocation;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * The route currently drawn, kept so that the next update can remove it.
     */
    private Polyline routePolyline;

    /**
     * The permission dialog is shown at most once per activity instance.
     */
    private boolean requestedPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onResume, which runs after onCreate, already needs it to start
        // updates.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    /**
     * Call right after setContentView: the layout must contain a MapView with id map.
     */
    protected void mapOnCreate(Bundle savedInstanceState) {
        // Must run before onStart, because onStart and the later lifecycle methods call mapView
        // without a null check.
        mapView = findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(this);
        // The map arrives later in onMapReady. Until then mapController is null, and every helper
        // that uses it checks for that.
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapController = googleMap;

        mapController.setOnCameraMoveListener(this);
        mapController.setOnCameraIdleListener(this);

        // Zoom is limited to the range 9 to 19, and the first camera move uses 17, which lies
        // inside that range.
        mapController.setMaxZoomPreference(19);
        mapController.setMinZoomPreference(9);

        mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(getInitialPoint(), 17));
    }

    @Override
    public void onCameraMove() {
    }

    @Override
    public void onCameraIdle() {
    }

    /**
     * Called on each location fix once the map is ready; myLocation already holds the fix.
     */
    protected void onMyLocationUpdated(LatLng location) {
    }

    /**
     * Where the camera starts when the map is ready.
     */
    protected LatLng getInitialPoint() {
        // A fix can come before the map is ready, because location updates start in onResume. In
        // that case the camera opens on the user instead of the default point.
        return myLocation != null ? myLocation : DEFAULT_LOCATION;
    }

    protected void animateToMyLocation() {
        if (mapController != null && myLocation != null) {
            mapController.animateCamera(CameraUpdateFactory.newLatLng(myLocation));
        }
    }

    // Get map center position or the initial point if map isn't ready
    protected LatLng getMapCenter() {
        return mapController == null ? getInitialPoint() : mapController.getCameraPosition().target;
    }

    public static PolylineOptions createRoutePolyline(Context context, List<LatLng> route) {
        return new PolylineOptions()
                .addAll(route)
                .color(ContextCompat.getColor(context, R.color.colorPrimary))
                .width(context.getResources().getDisplayMetrics().density * 4);
    }

    /**
     * Replaces the drawn route; an empty or null route only removes the old one.
     */
    protected void updateOrderRoute(List<LatLng> route) {
        // The old line is removed even when the new route cannot be drawn, so that no stale route
        // remains.
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
        if (mapController != null && route != null && !route.isEmpty()) {
            routePolyline = mapController.addPolyline(createRoutePolyline(this, route));
        }
    }

    private void setMyLocation(Location location) {
        // Stored even before the map is ready, so that getInitialPoint can use it. The subclass
        // hook is only called once a map exists.
        myLocation = new LatLng(location.getLatitude(), location.getLongitude());
        if (mapController != null) {
            onMyLocationUpdated(myLocation);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        // Both location permissions must be granted; with only coarse granted, updates are not
        // started.
        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)
                &&
                PermissionUtils.isPermissionGranted(permissions, grantResults,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
            startLocationUpdates();
        }
    }

    @SuppressLint("MissingPermission")
    protected boolean startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // The last known fix gives a quick first position. It can be null, for example right
            // after the location service was switched on, and then it is ignored.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            setMyLocation(location);
                        }
                    });

            // A callback of an earlier start (the permission result, then onResume) is removed
            // first, so onPause stops the one left running.
            stopLocationUpdates();
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // A single result can hold several locations, oldest first; each is applied in
                    // turn, so the newest ends up in myLocation.
                    for (Location location : locationResult.getLocations()) {
                        setMyLocation(location);
                    }
                }
            };

            fusedLocationClient.requestLocationUpdates(createLocationRequest(),
                    locationCallback, null);

            return true;
        } else {
            // Showing the permission dialog pauses the activity and resumes it again. Without this
            // flag, a denial would lead to onResume asking again and again.
            if (!requestedPermissions) {
                requestedPermissions = true;
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, LOCATION_PERMISSION_REQUEST_CODE);
            }

            // False tells the caller that no updates were started: permission is missing or a
            // request is now pending.
            return false;
        }
    }

    private void stopLocationUpdates() {
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    @SuppressLint("RestrictedApi")
    protected LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000); // 10s
        locationRequest.setFastestInterval(5000); // 5s
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return locationRequest;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocationUpdates();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // Updates stop before the map pauses, so no fix arrives while the activity is in the
        // background.
        stopLocationUpdates();
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView restore its camera and state through the same bundle that mapOnCreate
        // passes to mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }
}
