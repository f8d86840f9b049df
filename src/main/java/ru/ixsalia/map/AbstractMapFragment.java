/*
 * Hosts a Google MapView inside a fragment, passes each fragment lifecycle event on to it, and
 * tracks the device location in the shared field myLocation. onCreate gets the fused location
 * client. onCreateView inflates the subclass layout and starts loading the map asynchronously.
 * onMapReady then sets up the camera at myLocation. onResume starts location updates, asking for
 * permission at most once, and onPause stops them. myLocation starts at DEFAULT_LOCATION and is
 * replaced first by the last known fix and then by periodic updates.
 */
package ru.ixsalia.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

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
import com.google.android.gms.tasks.OnSuccessListener;

import ru.ixsalia.PermissionUtils;
import ru.ixsalia.R;

abstract public class AbstractMapFragment extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraIdleListener
{
    /**
     * Fallback position used until a real fix arrives, and also a sentinel: startLocationUpdates
     * compares myLocation with it to tell whether the fix it received is the first one.
     */
    public static final LatLng DEFAULT_LOCATION = new LatLng(59.939289, 30.316112);

    /**
     * Null until onMapReady runs; getMapCenter and getCurrentZoom check for that, while
     * animateToMyLocation expects the map to be ready.
     */
    protected GoogleMap mapController;
    protected MapView mapView;

    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Written by the last-location listener and by every periodic update, and read by onMapReady
     * for the initial camera position.
     */
    protected LatLng myLocation = DEFAULT_LOCATION;
    /**
     * Holds the callback currently registered with the client, so that stopLocationUpdates can
     * remove exactly that one.
     */
    private LocationCallback locationCallback;

    /**
     * Makes sure the permission dialog is shown at most once per fragment instance; later calls
     * without permission just return false.
     */
    private boolean requestedPermissions;

    /**
     * Empty camera hooks that receive events once onMapReady has registered this fragment as the
     * listener; subclasses override the ones they need.
     */
    @Override
    public void onCameraIdle() {
    }

    @Override
    public void onCameraMove() {
    }

    @Override
    public void onCameraMoveCanceled() {
    }

    /**
     * Called once, when the last known location first replaces DEFAULT_LOCATION, before the camera
     * moves; periodic updates never call it.
     */
    protected void onMyLocationAvailable(LatLng location) {}

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapController = googleMap;

        // Registering here is what routes camera events to the overridable hooks above.
        mapController.setOnCameraMoveListener(this);
        mapController.setOnCameraMoveCanceledListener(this);
        mapController.setOnCameraIdleListener(this);

        // Zoom is kept within 9 to 19, the same range MapOverlayUtils uses as the end points of
        // its car size curve.
        mapController.setMaxZoomPreference(19);
        mapController.setMinZoomPreference(9);

        // If no fix has arrived yet, this shows DEFAULT_LOCATION at zoom 17; the first fix moves
        // the camera later.
        mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 17));
    }

    protected void animateToMyLocation() {
        // newLatLng changes only the target, so the current zoom is kept.
        mapController.animateCamera(CameraUpdateFactory.newLatLng(myLocation));
    }

    // Get map center position or my default location if map isn't ready
    protected LatLng getMapCenter() {
        return mapController == null ? myLocation : mapController.getCameraPosition().target;
    }

    // Get current zoom or #17 if map isn't ready
    protected float getCurrentZoom() {
        return mapController == null ? 17 : mapController.getCameraPosition().zoom;
    }


    /**
     * Request code for the location permission dialog; results that carry other codes are ignored
     * below.
     */
    protected final static int LOCATION_PERMISSION_REQUEST_CODE = 123;
    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        // Updates start only when both fine and coarse are granted; after a denial nothing
        // happens, and because requestedPermissions is already set, onResume will not ask again.
        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)
                &&
                PermissionUtils.isPermissionGranted(permissions, grantResults,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
            startLocationUpdates();
        }
    }

    /**
     * Returns true once updates are registered and false when permission is missing. It does two
     * things: a one-shot read of the last known location, then a periodic subscription.
     */
    @SuppressLint("MissingPermission")
    protected boolean startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // getLastLocation can deliver null when no fix is cached; myLocation
                            // then keeps its current value.
                            if (location != null) {

                                // True only while nothing has replaced the default yet; if a
                                // periodic update got there first, the subclass hook and camera
                                // move are skipped.
                                boolean wasDefault = myLocation.equals(DEFAULT_LOCATION);
                                myLocation = new LatLng(
                                        location.getLatitude(),
                                        location.getLongitude());

                                // move camera to my location, only when it retrieved for first time
                                if (wasDefault) {
                                    onMyLocationAvailable(myLocation);
                                    // If the map is not ready yet, onMapReady later places the
                                    // camera at the myLocation stored above.
                                    if (mapController != null) {
                                        mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                                new LatLng(location.getLatitude(), location.getLongitude()),
                                                17));
                                    }
                                }
                            }
                        }
                    });
            // startLocationUpdates; a callback of an earlier start (the permission result, then
            // onResume) is removed first, so onPause stops the one left running.
            stopLocationUpdates();
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // With several locations in one batch, the last one wins; only the field
                    // changes, and the camera is not moved.
                    for (Location location : locationResult.getLocations()) {
                        myLocation = new LatLng(
                                location.getLatitude(),
                                location.getLongitude());
                    }
                }
            };

            fusedLocationClient.requestLocationUpdates(createLocationRequest(),
                    locationCallback, null);

            return true;

        }
        else {

            // Permission is missing: the dialog is requested once, and onRequestPermissionsResult
            // calls this method again if both permissions are granted.
            if (!requestedPermissions) {
                requestedPermissions = true;
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, LOCATION_PERMISSION_REQUEST_CODE);
            }

            return false;
        }
    }

    private void stopLocationUpdates() {
        // Does nothing when updates were never started.
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    @SuppressLint("RestrictedApi")
    protected LocationRequest createLocationRequest() {
        // Updates come about every 10 s, and no more often than every 5 s; subclasses can override
        // this to change the rate or accuracy.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000); // 10s
        locationRequest.setFastestInterval(5000); // 5s
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return locationRequest;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // startLocationUpdates depends on this client, and it runs from onResume, which comes
        // after onCreate.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
    }

    /**
     * Must return a view that contains a MapView with id R.id.map; otherwise the lookup in
     * onCreateView yields null and the next call throws.
     */
    abstract protected View createView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = createView(inflater, container);

        mapView = rootView.findViewById(R.id.map);
        // A MapView must get every lifecycle event by hand; this starts that chain with the saved
        // state, and each override below forwards one event.
        mapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(getActivity());
        // onMapReady is called later, once the map has loaded.
        mapView.getMapAsync(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first call without permission shows the dialog, and updates then start from
        // onRequestPermissionsResult.
        startLocationUpdates();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic callback so that no location work runs while the fragment is paused.
        stopLocationUpdates();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        // The map is stopped before the fragment, the reverse of the order used in onStart.
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The MapView goes with the view; onCreateView makes a new one when the fragment comes
        // back from the back stack.
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView keep its own state in the same bundle, which comes back to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }
}
