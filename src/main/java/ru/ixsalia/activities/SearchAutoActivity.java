/*
 * Follows one order while the dispatcher looks for a car. onCreate fetches the order once, and its
 * first path point and tariff drive the pickup marker and the nearby-car request. Between onResume
 * and onPause the status is polled: a search status refreshes the cars, a status of a
 * CarActivityMode opens CarActivity, and any other status or a failed code opens the order
 * details, each time finishing this screen. The marker is drawn by whichever of the order reply
 * and onMapReady comes second. One container holds the one-off requests until onDestroy, the other
 * holds polling and car requests until onPause.
 */
package ru.ixsalia.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.common.CarOverlayDelegate;
import ru.ixsalia.commands.CancelOrderRequest;
import ru.ixsalia.commands.GetNearestTransportRequest;
import ru.ixsalia.commands.GetOrderRequest;
import ru.ixsalia.commands.GetOrderStatusRequest;
import ru.ixsalia.fragments.ActiveSeancesFragment;
import ru.ixsalia.map.AbstractMapActivity;
import ru.ixsalia.map.MapOverlayUtils;
import ru.ixsalia.structures.OrderPathPoint;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Shown while the dispatcher searches a car for an order (statuses 8, 12 and 18). It shows the
 * pickup point with the nearby cars of the order's tariff, lets the user cancel the order, and
 * leaves for the car screen, or the order details, once the status leaves the search.
 */
public class SearchAutoActivity extends AbstractMapActivity {
    /**
     * Wait between one status reply or failure and the next request.
     */
    private static final int ORDER_STATUS_REFRESH_PERIOD = 10; // sec
    private String orderId;
    private LatLng startPoint;
    private String tariffId;
    /**
     * Gets its map in onMapReady and the cars from getNearestCars.
     */
    private final CarOverlayDelegate carOverlayDelegate = new CarOverlayDelegate();
    /**
     * The order and cancel requests live here until onDestroy.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Not final: onResume replaces it, because a CompositeSubscription that has been unsubscribed
     * also unsubscribes anything added to it later.
     */
    private CompositeSubscription pauseResumeSubscriptions = new CompositeSubscription();

    public static Intent createIntent(Context context, String orderId) {
        Intent intent = new Intent(context, SearchAutoActivity.class);
        intent.putExtra("OrderId", orderId);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is kept as text; getOrder converts it with Long.valueOf, which throws on a
        // missing or non-numeric id.
        orderId = getIntent().getStringExtra("OrderId");
        setContentView(R.layout.activity_search_auto);
        mapOnCreate(savedInstanceState);

        // The cancel request is sent only after the user confirms in the dialog.
        findViewById(R.id.btnCancelOrder).setOnClickListener(v -> new AlertDialog.Builder(SearchAutoActivity.this)
                .setMessage(R.string.cancel_order_confirmation)
                .setPositiveButton(R.string.confirmation_yes, (dialog, which) -> cancelOrder())
                .setNegativeButton(R.string.confirmation_no, (dialog, which) -> dialog.dismiss())
                .show());

        getOrder();
    }

    @Override
    protected void onDestroy() {
        // Polling has already stopped in onPause; this cancels the order and cancel requests.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    /**
     * The order gives the pickup point and the tariff whose cars are shown around it.
     */
    private void getOrder() {
        final HashMap<String, Object> inputs = new HashMap<>();
        inputs.put("UserId", AppSettings.getUserId());
        // GetOrder takes the id as a Long, while the status and cancel requests send the text.
        inputs.put("OrderId", Long.valueOf(orderId));

        subscriptions.add(new GetOrderRequest(inputs).GetOrderData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(outputs -> {
                    List<OrderPathPoint> pathPoints = (List<OrderPathPoint>) outputs.get("Path");
                    // Only a "1" code with at least one path point is used; otherwise there is no
                    // marker and no cars, and the screen relies on status polling.
                    if ("1".equals(outputs.get("code")) && pathPoints != null && !pathPoints.isEmpty()) {
                        // The first path point is taken as the pickup.
                        startPoint = new LatLng(pathPoints.get(0).lat, pathPoints.get(0).lon);
                        tariffId = (String) outputs.get("TariffId");
                        showStartPoint();
                        getNearestCars();
                    }
                }, e -> Timber.e(e, "Search auto: get order")));
    }

    private void showStartPoint() {
        // Called from the order reply and from onMapReady; it draws only once both the map
        // controller and the pickup point exist, so the second of the two draws the marker.
        if (mapController == null || startPoint == null) {
            return;
        }
        BitmapDrawable markerDrawable = MapOverlayUtils.createMarkerDrawable("A", getResources(), R.drawable.maplocation_new, false);
        mapController.addMarker(new MarkerOptions()
                .position(startPoint)
                .icon(BitmapDescriptorFactory.fromBitmap(markerDrawable.getBitmap())));
        // Centres the camera on the pickup at zoom 15.
        mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(startPoint, 15));
    }

    private void getNearestCars() {
        // Before the order reply there is no point to search around, so polls during the search
        // draw no cars yet.
        if (startPoint == null) {
            return;
        }
        HashMap<String, Object> inputs = new HashMap<>();
        inputs.put("UserId", AppSettings.getUserId());
        inputs.put("Lat", String.valueOf(startPoint.latitude));
        inputs.put("Lon", String.valueOf(startPoint.longitude));
        inputs.put("TariffId", tariffId);
        // Asks for at most ten cars.
        inputs.put("MaxCars", 10);

        // In the pause container, so onPause cancels a pending car request.
        pauseResumeSubscriptions.add(new GetNearestTransportRequest(inputs).GetNearestTransportData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cars -> carOverlayDelegate.drawCars(cars),
                        e -> Timber.w(e, "GetNearestTransport onError")));
    }

    private void scheduleGetOrderStatus() {
        // The inputs are built once and reused by every repeated request.
        final HashMap<String, Object> inputs = new HashMap<>();
        inputs.put("UserId", AppSettings.getUserId());
        inputs.put("OrderId", orderId);

        // A new request ORDER_STATUS_REFRESH_PERIOD seconds after each reply or failure, until
        // onPause.
        pauseResumeSubscriptions.add(new GetOrderStatusRequest(inputs).GetOrderStatusData()
                .repeatWhen(completed -> completed.delay(ORDER_STATUS_REFRESH_PERIOD, TimeUnit.SECONDS))
                .retryWhen(errors -> errors.delay(ORDER_STATUS_REFRESH_PERIOD, TimeUnit.SECONDS))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderStatusData, e -> Timber.e(e, "Search auto: order status")));
    }

    private void onOrderStatusData(HashMap<String, Object> result) {
        // An empty reply is ignored and polling goes on.
        if (result.isEmpty()) {
            return;
        }
        // Any code other than "1" is treated as the order having left the search.
        if (!"1".equals(result.get("code"))) {
            openOrderDetails();
            return;
        }

        String statusCode = result.get("StatusCode").toString();
        // While the status is a search status the screen stays, and each poll redraws the nearby
        // cars.
        if (ActiveSeancesFragment.SEARCH_AUTO_STATUSES.contains(statusCode)) {
            getNearestCars();
            return;
        }
        // The first mode, in declaration order, whose status codes contain the status decides the
        // car screen.
        for (CarActivityMode mode : CarActivityMode.values()) {
            if (mode.getStatusCodes().contains(statusCode)) {
                startActivity(CarActivity.createIntent(this, mode, orderId));
                finish();
                return;
            }
        }
        // A status that is neither a search status nor in any mode leads to the order details.
        openOrderDetails();
    }

    private void openOrderDetails() {
        startActivity(new Intent(this, DetailedHistoryActivity.class)
                .putExtra(DetailedHistoryActivity.KEY_DISABLE_STATUS_REFRESH, true)
                .putExtra("OrderId", orderId));
        finish();
    }

    private void cancelOrder() {
        final HashMap<String, Object> inputs = new HashMap<>();
        inputs.put("UserId", AppSettings.getUserId());
        inputs.put("OrderId", orderId);
        inputs.put("Comment", "Отмена заказа при поиске автомобиля");

        // Any non-empty response counts as a successful cancellation, as on the car screen.
        subscriptions.add(new CancelOrderRequest(inputs).CancelOrderData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(outputs -> {
                    // An empty reply does nothing, so the screen stays and polling goes on.
                    if (!outputs.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Заказ успешно отменён", Toast.LENGTH_SHORT).show();
                        // Returns to the main screen, which builds a new map.
                        startActivity(new Intent(SearchAutoActivity.this, MainActivity.class));
                        finish();
                    }
                }, e -> Toast.makeText(getApplicationContext(), "error " + e.getMessage(), Toast.LENGTH_SHORT).show()));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        // The car overlay draws on the GoogleMap handed in here.
        carOverlayDelegate.setMapController(googleMap);
        showStartPoint();
    }

    @Override
    public void onCameraMove() {
        super.onCameraMove();
        // Camera moves are passed on to the car overlay.
        carOverlayDelegate.onCameraMove();
    }

    @Override
    protected void onResume() {
        // The container from onPause is already unsubscribed and would cancel anything added to it.
        pauseResumeSubscriptions = new CompositeSubscription();
        // Polling starts with an immediate request at each resume, so the status is checked as
        // soon as the screen returns.
        scheduleGetOrderStatus();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops polling and any pending car request while the screen is hidden.
        pauseResumeSubscriptions.unsubscribe();
        super.onPause();
    }
}
