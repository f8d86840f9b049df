/*
 * Defines the four fixed presentation states of a ride screen. Each constant bundles a caption, a
 * colour resource, a car icon and a map marker icon. It also carries three flags for cancelling
 * and for showing the user's own location, plus the server status code strings it covers. Values
 * are set once in the constructor and only read through getters, so a caller can pick the constant
 * whose code set contains a given status and draw the screen from its fields.
 */
package ru.ixsalia.activities;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ixsalia.R;

public enum CarActivityMode {

    /**
     * Codes "2" and "11" both land here. This is the only mode cancellable from inside the app,
     * and, with CAR_WAITS, one of two that show the user's location.
     */
    CAR_RIDES(
            "Автомобиль едет к вам",
            R.color.colorPrimaryText,
            R.drawable.car2,
            R.drawable.maplocation_new,
            true, // cancelable
            true, // cancelableFromApp
            true, // showMyLocation
            Arrays.asList("2", "11")  // statuses => CAR_RIDES
    ),

    CAR_WAITS(
            "Автомобиль ожидает",
            R.color.colorPrimaryText,
            R.drawable.green_car,
            R.drawable.maplocation_new,
            true,  // cancelable
            false, // cancelableFromApp
            true,  // showMyLocation
            Arrays.asList("3", "9")  // statuses => CAR_WAITS
    ),

    /**
     * Once the ride is under way all three flags are false, and the marker switches to the finish
     * flag that ORDER_ENDED also uses.
     */
    CAR_ON_THE_WAY(
            "В пути",
            R.color.colorPrimaryText,
            R.drawable.green_car,
            R.drawable.ic_finish_flag,
            false, // cancelable
            false, // cancelableFromApp
            false, // showMyLocation
            Arrays.asList("4")  // statuses => CAR_ON_THE_WAY
    ),

    ORDER_ENDED(
            "Ваша поездка окончена",
            R.color.colorPrimaryText,
            R.drawable.green_car,
            R.drawable.ic_finish_flag,
            false, // cancelable
            false, // cancelableFromApp
            false, // showMyLocation
            Arrays.asList("1", "14")  // statuses => ORDER_ENDED
    );

    private String statusText;
    private int statusColor;
    private int carDrawable;
    private int markerDrawable;
    private boolean cancelable;
    private boolean cancelableFromApp;
    private boolean showMyLocation;
    /**
     * Held as strings, so any lookup has to compare status text exactly; for example "04" is not
     * the same code as "4".
     */
    private Set<String> statusCodes;

    CarActivityMode(
            String statusText,
            int statusColor,
            int carDrawable,
            int markerDrawable,
            boolean cancelable,
            boolean cancelableFromApp,
            boolean showMyLocation,
            List<String> statusCodes
    ) {
        this.statusText = statusText;
        this.statusColor = statusColor;
        this.carDrawable = carDrawable;
        this.markerDrawable = markerDrawable;
        this.cancelable = cancelable;
        this.cancelableFromApp = cancelableFromApp;
        this.showMyLocation = showMyLocation;
        // Copies the list into a HashSet, so lookups are by membership and a code listed twice is
        // stored once; nothing here checks that a code belongs to only one constant.
        this.statusCodes = new HashSet<>(statusCodes);
    }

    public String getStatusText() {
        return statusText;
    }

    public int getStatusColor() {
        return statusColor;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public boolean isCancelableFromApp() {
        return cancelableFromApp;
    }

    public boolean isShowMyLocation() {
        return showMyLocation;
    }

    /**
     * Returns the internal set itself, so a caller that changes it changes the mapping for every
     * later lookup.
     */
    public Set<String> getStatusCodes() {
        return statusCodes;
    }

    public int getCarDrawable() {
        return carDrawable;
    }

    public int getMarkerDrawable() {
        return markerDrawable;
    }

}
