/*
 * Shows a single taxi order on a map and keeps the screen in step with the order's server-side
 * status. When both a resume event and a ready map are present, the current order is loaded, which
 * yields the pickup and destination points. Loading then starts a polling loop that fetches order
 * status and transport data together every ten seconds. A changed status code switches the
 * activity's mode and redraws the controls, or hands off to another screen. Requests started after
 * resume are collected in pauseResumeSubscriptions, which onResume must create before any request
 * runs and onPause tears down.
 */
package ru.ixsalia.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.common.CarOverlayDelegate;
import ru.ixsalia.commands.CancelOrderRequest;
import ru.ixsalia.commands.GetOrderRequest;
import ru.ixsalia.commands.GetOrderStatusRequest;
import ru.ixsalia.commands.GetOrderTransportRequest;
import ru.ixsalia.fragments.ActiveSeancesFragment;
import ru.ixsalia.map.AbstractMapActivity;
import ru.ixsalia.map.MapOverlayUtils;
import ru.ixsalia.structures.OrderPathPoint;
import ru.ixsalia.structures.TransportInfo;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class CarActivity extends AbstractMapActivity {
    /**
     * Used for both the delay between successful status polls and the delay before retrying a
     * failed one.
     */
    private static final int ORDER_STATUS_REFRESH_PERIOD = 10; // sec
    /**
     * Recreated in each onResume and unsubscribed in each onPause, so anything added to it lives
     * only while the activity is resumed; it is null before the first onResume.
     */
    private CompositeSubscription pauseResumeSubscriptions;
    private AppSettings appSettings;
    private TextView tvCar;
    private TextView tvCarNumber;
    private TextView tvCarNumberRegion;
    private TextView tvDriverName;
    private TextView tvStatus;
    private Marker myLocationMarker;
    private Marker orderMarker;
    /**
     * Set from the latest transport data; with startPoint and endPoint it chooses the camera
     * framing in zoomToFitCarAndAddress.
     */
    private LatLng carPoint;
    private LatLng startPoint;
    private LatLng endPoint;
    /**
     * Replaced in onGotIntent by the "OrderId" extra, so the initial value only holds until
     * onCreate runs.
     */
    private String orderId = "0";
    ProgressBar pbLoading;
    View vActionButtons;
    View vInfo;
    private TextView tvStatusDetails;
    /**
     * Created during field initialisation, so it is bound to the thread that constructs the
     * activity; it holds only the delayed return to MainActivity that is posted for ORDER_ENDED.
     */
    private Handler handler = new Handler();
    /**
     * Lives from onCreate to onDestroy and holds the stream that triggers getOrder.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Held apart from pauseResumeSubscriptions so a new polling loop can first cancel the previous
     * one.
     */
    private Subscription orderStatusSubscription;
    private CarActivityMode mode;
    private final CarOverlayDelegate carOverlayDelegate = new CarOverlayDelegate();
    /**
     * Lets drawCars frame the camera only once. It is reset on resume and on every mode change, so
     * the next transport update reframes the camera.
     */
    private boolean zoomedToFitCarAndAddress;
    /**
     * Gives at most one decimal digit with the default half-even rounding, e.g. 2.345 becomes
     * "2.3" and 3.0 becomes "3".
     */
    private final DecimalFormat distanceFormat = new DecimalFormat("#.#");

    /**
     * A BehaviorSubject replays the latest map to subscribers, so the combined stream in onCreate
     * gets the map even if it was ready first.
     */
    private final BehaviorSubject<GoogleMap> mapReadySubject = BehaviorSubject.create();
    /**
     * Emits only on resume; together with mapReadySubject it decides when the order is (re)loaded.
     */
    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();

    /**
     * The extra keys must match the ones read in onGotIntent; mode travels as a Serializable
     * extra.
     */
    public static Intent createIntent(Context context, CarActivityMode mode, String orderId) {
        Intent intent = new Intent(context, CarActivity.class);
        intent.putExtra("CarActivityMode", mode);
        intent.putExtra("OrderId", orderId);

        return intent;
    }

    /**
     * The intent must be read before setupView, because applyModeToView calls methods on mode and
     * would throw if mode were still null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSettings = new AppSettings(getApplicationContext());

        onGotIntent();
        setContentView(R.layout.activity_order_car);
        mapOnCreate(savedInstanceState);

        pbLoading = findViewById(R.id.pb_loading);
        vActionButtons = findViewById(R.id.vActionButtons);
        vInfo = findViewById(R.id.cvInfo);

        setupView(mode);

        // combineLatest emits only after both subjects have emitted, and again on every later
        // resume or map update, so each return to the foreground reloads the order with the
        // current map.
        subscriptions.add(
                Observable
                        .combineLatest(onResumeSubject, mapReadySubject,
                                (onResume, googleMap) -> Pair.create(onResume, googleMap))
                        .map(pair -> pair.second)
                        .subscribe(this::getOrder,
                                e -> Timber.e(e, "Car activity: get order info"))
        );
    }

    @Override
    protected void onDestroy() {
        // Ends the reload stream and drops any pending delayed return to MainActivity, so that
        // callback does not fire after the activity is gone.
        subscriptions.unsubscribe();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void onGotIntent() {
        mode = (CarActivityMode) getIntent().getSerializableExtra("CarActivityMode");
        orderId = getIntent().getStringExtra("OrderId");
    }

    private void setupView(CarActivityMode mode) {
        tvCar = findViewById(R.id.tvCar);
        tvCarNumber = findViewById(R.id.tvCarNumber);
        tvCarNumberRegion = findViewById(R.id.tvCarNumberRegion);
        tvDriverName = findViewById(R.id.tvDriverName);
        tvStatus = findViewById(R.id.tvStatus);
        tvStatusDetails = findViewById(R.id.tvStatusDetails);

        applyModeToView(mode);
    }

    /**
     * Called once from setupView and again on each mode change. It resets the cancel button, the
     * status text and the click listeners, and removes the order marker until the next status poll
     * redraws it.
     */
    private void applyModeToView(CarActivityMode mode) {
        if (orderMarker != null) {
            orderMarker.remove();
        }

        // Replays the last known location so the my-location marker is shown or hidden to match
        // the new mode.
        setupMyLocationByMode(mode);

        TextView btnCancelOrder = findViewById(R.id.btnCancelOrder);
        // A mode that cannot be cancelled in the app but is still cancelable gets a call icon, and
        // its confirmation opens the dialer instead of sending a cancel request.
        if (mode.isCancelable()) {
            if (mode.isCancelableFromApp()) {
                btnCancelOrder.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                btnCancelOrder.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cancel_order_call, 0);
            }
            btnCancelOrder.setOnClickListener(v -> {
                new AlertDialog.Builder(CarActivity.this)
                        .setMessage(mode.isCancelableFromApp() ? R.string.cancel_order_confirmation : R.string.cancel_call_order_confirmation)
                        .setPositiveButton(R.string.confirmation_yes, (dialog, which) -> {
                            if (mode.isCancelableFromApp()) {
                                cancelOrder();
                            } else {
                                // ACTION_DIAL only fills in the number in the dialer; the user
                                // still has to place the call.
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:+70000000000"));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.confirmation_no, (dialog, which) -> dialog.dismiss())
                        .show();
            });
            btnCancelOrder.setVisibility(View.VISIBLE);
        } else {
            btnCancelOrder.setVisibility(View.GONE);
        }

        tvStatus.setText(mode.getStatusText());

        // Flags the history screen not to refresh status, and passes the same order id.
        FloatingActionButton fabOrder = findViewById(R.id.fabOrder);
        fabOrder.setOnClickListener(v -> startActivity(
                new Intent(CarActivity.this, DetailedHistoryActivity.class)
                        .putExtra("KEY_DISABLE_STATUS_REFRESH", true)
                        .putExtra("OrderId", orderId)));

        View fabCall = findViewById(R.id.fabCall);
        fabCall.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:+70000000000"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });

        View fabLocation = findViewById(R.id.fabLocation);
        // Recenters using the same fallback rules as the automatic framing; the returned flag is
        // ignored here, so zoomedToFitCarAndAddress is unchanged.
        fabLocation.setOnClickListener(v -> zoomToFitCarAndAddress(mapController));

        // Sixty seconds after the order ends, the screen returns to the main activity. The
        // callback is posted on the handler and runs whether or not the activity is in front,
        // until onDestroy removes it.
        if (mode == CarActivityMode.ORDER_ENDED) {
            handler.postDelayed(() -> {
                startActivity(new Intent(CarActivity.this, MainActivity.class));
                finish();
            }, 60_000);
        }
    }

    /**
     * Every location update removes the old marker first, so at most one my-location marker
     * exists, and it is redrawn only when the current mode asks for it.
     */
    @Override
    protected void onMyLocationUpdated(LatLng latLng) {
        super.onMyLocationUpdated(latLng);

        if (myLocationMarker != null) {
            myLocationMarker.remove();
        }

        if (mode != null && mode.isShowMyLocation()) {
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location);
            myLocationMarker = mapController.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(markerIcon));
        }
    }

    /**
     * Needs both a ready map and a known location; otherwise nothing is drawn until the next
     * location update.
     */
    private void setupMyLocationByMode(CarActivityMode mode) {
        if (mapController != null && myLocation != null) {
            onMyLocationUpdated(myLocation);
        }
    }

    /**
     * Loads the order once, and only on success starts the status polling. outputs keeps the last
     * emitted map, and onCompleted decides from it, so a request that completes without emitting
     * still shows the failure dialog because "code" is absent.
     */
    private void getOrder(GoogleMap mapController) {

        final HashMap<String, Object> inputs = new HashMap<String, Object>();
        final HashMap<String, Object> outputs = new HashMap<String, Object>();

        Subscriber<HashMap<String, Object>> subscriberGetOrder = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                // The server result counts as success only when "code" equals the string "1".
                if (!"1".equals(outputs.get("code"))) {
                    showOrderLoadFailedDialog();
                } else if (!outputs.isEmpty()) {
                    // The first path point is the pickup. The last point is the destination only
                    // when there are at least two points, so a one-point path leaves endPoint null
                    // and the destination-based framing falls back to other points.
                    List<OrderPathPoint> pathPoints = (List<OrderPathPoint>) outputs.get("Path");
                    if (pathPoints != null && pathPoints.size() > 0) {
                        OrderPathPoint pathStart = pathPoints.get(0);
                        startPoint = new LatLng(pathStart.lat, pathStart.lon);
                        if (pathPoints.size() > 1) {
                            OrderPathPoint pathEnd = pathPoints.get(pathPoints.size() - 1);
                            endPoint = new LatLng(pathEnd.lat, pathEnd.lon);
                        }

                        // The info card and buttons are revealed only after a valid start point
                        // exists, which undoes the loading state set before the request.
                        pbLoading.setVisibility(View.GONE);
                        vInfo.setVisibility(View.VISIBLE);
                        vActionButtons.setVisibility(View.VISIBLE);
                        // Polling starts only from a successful order load, so a failed load
                        // leaves the screen without status updates.
                        scheduleGetOrderStatus(mapController);

                        List<LatLng> routePoints = (List<LatLng>) outputs.get("OrderRoute");
                        updateOrderRoute(routePoints);
                    } else {
                        Toast.makeText(CarActivity.this,
                                "Ошибка при загрузке заказа. Стартовый адрес не найден.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                showOrderLoadFailedDialog();
            }

            @Override
            public void onNext(HashMap<String, Object> result) {
                outputs.clear();
                outputs.putAll(result);
            }
        };

        inputs.clear();
        inputs.put("UserId", AppSettings.getUserId());
        // The order id is sent as a Long here but as a String in cancelOrder and the status
        // requests.
        inputs.put("OrderId", Long.valueOf(orderId));

        pbLoading.setVisibility(View.VISIBLE);
        vInfo.setVisibility(View.GONE);
        vActionButtons.setVisibility(View.GONE);

        // The network call runs on the io scheduler and results come back on the main thread,
        // where the views are updated.
        final Subscription subscription = new GetOrderRequest(inputs).GetOrderData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriberGetOrder);

        // Added to the pause-resume set so onPause cancels an in-flight load; this relies on
        // onResume having created the set first.
        pauseResumeSubscriptions.add(subscription);
    }

    /**
     * Success is judged only by receiving at least one result map. It then leaves for
     * MainActivity, while an error shows a short toast and keeps the screen.
     */
    private void cancelOrder() {
        final HashMap<String, Object> inputs = new HashMap<String, Object>();
        final HashMap<String, Object> outputs = new HashMap<String, Object>();

        Subscriber<HashMap<String, Object>> subscriberCancelOrder = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {

                if (!outputs.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Заказ успешно отменён", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(CarActivity.this, MainActivity.class));
                    finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(getApplicationContext(), "error " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(HashMap<String, Object> result) {
                outputs.clear();
                outputs.putAll(result);
            }
        };

        inputs.clear();
        inputs.put("UserId", AppSettings.getUserId());
        inputs.put("OrderId", orderId);
        inputs.put("Comment", "Отмена заказа при поиске автомобиля");

        // Sends the cancel request with a fixed comment text and delivers the result on the main
        // thread.
        final Subscription subscription = new CancelOrderRequest(inputs).CancelOrderData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriberCancelOrder);

        pauseResumeSubscriptions.add(subscription);
    }

    /**
     * The marker bitmap is built from the label and the mode's drawable, then placed at
     * getOrderPoint. The old marker is removed only when there is a point to replace it.
     */
    private void drawMarker(String label) {
        BitmapDrawable markerDrawable = MapOverlayUtils.createMarkerDrawable(label, getResources(), mode.getMarkerDrawable(), false);

        LatLng orderPoint = getOrderPoint();
        if (orderPoint != null) {
            if (orderMarker != null) {
                orderMarker.remove();
            }
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(markerDrawable.getBitmap());
            orderMarker = mapController.addMarker(new MarkerOptions()
                    .position(orderPoint)
                    .icon(markerIcon));
        }
    }

    /**
     * Returns the destination once the car is on the way or the order has ended, and the pickup in
     * all other modes; either may be null before the order has loaded.
     */
    @Nullable
    private LatLng getOrderPoint() {
        LatLng orderPoint;
        if (mode == CarActivityMode.CAR_ON_THE_WAY || mode == CarActivityMode.ORDER_ENDED) {
            orderPoint = endPoint;
        } else {
            orderPoint = startPoint;
        }
        return orderPoint;
    }


    /**
     * Each transport update goes through the main thread, which updates the info card, frames the
     * camera once, then hands the data to the car overlay.
     */
    protected void drawCars(final HashMap<String, Object> transportData, final GoogleMap googleMap) {
        Subscriber<HashMap<String, Object>> subscriberLocateCars = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(CarActivity.this, "error " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(HashMap<String, Object> transportData) {
                drawTransportInfo(transportData);

                // Keeps trying on every update until zoomToFitCarAndAddress reports that the
                // camera moved, e.g. until the first car position arrives.
                if (!zoomedToFitCarAndAddress) {
                    zoomedToFitCarAndAddress = zoomToFitCarAndAddress(googleMap);
                }

                // Car drawing itself is delegated to carOverlayDelegate, which received the map in
                // onMapReady.
                carOverlayDelegate.drawCars(transportData);
            }
        };

        Subscription subscription = addCarMarkersObservable(transportData)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriberLocateCars);

        pauseResumeSubscriptions.add(subscription);
    }

    /**
     * Wraps the map in a deferred single-item stream, so the caller's subscribeOn scheduler
     * applies when it is subscribed.
     */
    public Observable<HashMap<String, Object>> addCarMarkersObservable(final HashMap<String, Object> transportData) {

        return Observable.defer(() -> {
            try {
                return Observable.just(transportData);
            } catch (Exception ex) {
                Log.e("routes", ex.getMessage());
                return Observable.error(ex);
            }
        });
    }

    /**
     * Only values that are TransportInfo are drawn. Each one overwrites carPoint and the info
     * views, so with several entries the last in HashMap iteration order wins.
     */
    protected void drawTransportInfo(final HashMap<String, Object> transportData) {
        if (transportData == null) return;
        for (Map.Entry<String, Object> item : transportData.entrySet()) {
            // A failure in one entry is logged and the loop goes on with the rest.
            try {
                if (item.getValue() instanceof TransportInfo) {
                    TransportInfo transportInfo = ((TransportInfo) item.getValue());
                    drawTransportInfo(transportInfo);
                }
            } catch (Exception e) {
                Timber.e(e, "Draw cars error");
            }
        }
    }

    /**
     * Fills the car, plate and driver views and then the status lines. CAR_RIDES and
     * CAR_ON_THE_WAY override the mode's default status text with time and distance.
     */
    private void drawTransportInfo(TransportInfo transportInfo) {
        int estimatedWaitTime = transportInfo.getMinutesJamsTime();
        carPoint = new LatLng(transportInfo.getLat(), transportInfo.getLon());
        tvCar.setText(String.format("%s %s %s",
                transportInfo.getColor(),
                transportInfo.getBrand(),
                transportInfo.getModel()));

        String rawRegNum = transportInfo.getRegNum();
        String[] regNumParts = rawRegNum.split("\\s");
        // A plate split on whitespace into exactly four parts shows the first three as the number
        // and the fourth as the region, e.g. "A 123 BC 77" gives "A 123 BC" and "77". Any other
        // shape is shown whole with an empty region.
        if (regNumParts.length == 4) {
            tvCarNumber.setText(String.format("%s %s %s", regNumParts[0], regNumParts[1], regNumParts[2]));
            tvCarNumberRegion.setText(regNumParts[3]);
        } else {
            tvCarNumber.setText(rawRegNum);
            tvCarNumberRegion.setText("");
        }

        tvDriverName.setText(getString(R.string.common_driver, transportInfo.getDriver()));

        // The default status text and cleared details are set first, so modes not handled in the
        // switch keep those values.
        tvStatus.setText(mode.getStatusText());
        tvStatusDetails.setText("");
        switch (mode) {
            case CAR_RIDES: {
                tvStatus.setText(getString(R.string.car_screen_waiting_time, estimatedWaitTime));

                // The path length is shown only above 1.0. It is divided by 1000 and formatted,
                // e.g. 2345 gives "2.3".
                if (transportInfo.getPathLength() > 1.0) {
                    double kmDistance = transportInfo.getPathLength() / 1000f;
                    tvStatusDetails.setText(getString(R.string.car_screen_waiting_distance, distanceFormat.format(kmDistance)));
                }
            } break;
            case CAR_ON_THE_WAY: {
                // The finish time replaces the default status only when it is positive; CAR_RIDES
                // shows the waiting time even when it is zero.
                if (estimatedWaitTime > 0) {
                    tvStatus.setText(getString(R.string.car_screen_finish_time, estimatedWaitTime));
                }

                if (transportInfo.getPathLength() > 1.0) {
                    double kmDistance = transportInfo.getPathLength() / 1000f;
                    tvStatusDetails.setText(getString(R.string.car_screen_finish_distance, distanceFormat.format(kmDistance)));
                }
            } break;
        }
    }

    /**
     * Moves the camera by a per-mode fallback order and returns true only when it actually moved,
     * which drawCars uses to stop reframing.
     */
    private boolean zoomToFitCarAndAddress(GoogleMap googleMap) {
        switch (mode) {
            // Modes not named below never move the camera.
            default:
                return false;

            case CAR_RIDES:
            case CAR_WAITS: {
                // While waiting for pickup, both car and pickup are fitted, else whichever of car,
                // pickup, or own location is known first.
                if (carPoint != null && startPoint != null) {
                    zoomToFitPoints(googleMap, Arrays.asList(carPoint, startPoint));
                    return true;
                } else if (carPoint != null) {
                    zoomAndMoveToPoint(googleMap, carPoint);
                    return true;
                } else if (startPoint != null) {
                    zoomAndMoveToPoint(googleMap, startPoint);
                    return true;
                } else if (myLocation != null) {
                    zoomAndMoveToPoint(googleMap, myLocation);
                    return true;
                }
            } break;
            // During the trip the destination is framed with the car, or with the user's location.
            // With no destination, the car or own location is centred. A destination with neither
            // of the other two falls through to false.
            case CAR_ON_THE_WAY: {
                if (endPoint != null) {
                    if (carPoint != null) {
                        zoomToFitPoints(googleMap, Arrays.asList(endPoint, carPoint));
                        return true;
                    } else if (myLocation != null) {
                        zoomToFitPoints(googleMap, Arrays.asList(endPoint, myLocation));
                        return true;
                    }
                } else if (carPoint != null) {
                    zoomAndMoveToPoint(googleMap, carPoint);
                    return true;
                } else if (myLocation != null) {
                    zoomAndMoveToPoint(googleMap, myLocation);
                    return true;
                }
            } break;
            // After the order ends, the car's last point is preferred over the destination.
            case ORDER_ENDED: {
                if (carPoint != null) {
                    zoomAndMoveToPoint(googleMap, carPoint);
                    return true;
                } else if (endPoint != null) {
                    zoomAndMoveToPoint(googleMap, endPoint);
                    return true;
                } else if (myLocation != null) {
                    zoomAndMoveToPoint(googleMap, myLocation);
                    return true;
                }
            } break;
        }

        // Reached when the selected case found no point to use.
        return false;
    }

    /**
     * The bounds hold every given point, and the viewport is the full display size with a fixed
     * margin, so both points stay visible with padding.
     */
    private void zoomToFitPoints(GoogleMap googleMap, List<LatLng> points) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                builder.build(),
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels,
                getResources().getDimensionPixelSize(R.dimen.standard_margin_x6)));
    }

    private void zoomAndMoveToPoint(GoogleMap googleMap, LatLng point) {
        // Zoom level 15 is used for every single-point view.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
    }

    /**
     * Starts or restarts the polling loop. Each round zips one status request with one transport
     * request, and the deferred creation builds fresh requests on every resubscription.
     */
    private void scheduleGetOrderStatus(final GoogleMap googleMap) {
        final HashMap<String, Object> inputs = new HashMap<String, Object>();

        Subscriber<Pair<HashMap<String, Object>, HashMap<String, Object>>> subscriberGetOrderStatus =
                new Subscriber<Pair<HashMap<String, Object>, HashMap<String, Object>>>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(getApplicationContext(), "error " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Pair<HashMap<String, Object>, HashMap<String, Object>> dataPair) {
                        onOrderStatusData(dataPair.first);
                        onTransportInfoData(dataPair.second);
                    }

                    private void onOrderStatusData(HashMap<String, Object> result) {
                        if (result.isEmpty()) {
                            return;
                        }

                        // A non-"1" code leaves for the detailed history screen; otherwise the
                        // order marker is redrawn, labelled "A" only while the car is coming for
                        // pickup.
                        if (result.get("code").toString().equals("1")) {
                            drawMarker(mode == CarActivityMode.CAR_RIDES || mode == CarActivityMode.CAR_WAITS
                                    ? "A"
                                    : "");

                            // A status code that the current mode already covers changes nothing,
                            // so repeated polls with the same code do not redraw the controls.
                            String statusCode = result.get("StatusCode").toString();
                            if (mode.getStatusCodes().contains(statusCode)) {
                                Timber.d("Keep mode=%s; statusCode=%s", mode, statusCode);
                            } else {
                                // Modes are checked in declaration order and the first that claims
                                // the code wins. Switching resets the zoom flag and reapplies the
                                // view, and the early return skips the hand-off below.
                                for (CarActivityMode newMode : CarActivityMode.values()) {
                                    if (newMode.getStatusCodes().contains(statusCode)) {
                                        mode = newMode;
                                        zoomedToFitCarAndAddress = false;
                                        applyModeToView(newMode);
                                        Timber.d("Set mode=%s; statusCode=%s", newMode, statusCode);
                                        return;
                                    }
                                }

                                // A code that no mode covers leaves this screen: search statuses
                                // go back to the car search screen, and all others go to the order
                                // history.
                                if (ActiveSeancesFragment.SEARCH_AUTO_STATUSES.contains(statusCode)) {
                                    startActivity(SearchAutoActivity.createIntent(CarActivity.this, orderId));
                                    finish();
                                } else {
                                    startActivity(new Intent(CarActivity.this, DetailedHistoryActivity.class)
                                            .putExtra("OrderId", orderId));
                                    finish();
                                }
                            }
                        } else {
                            startActivity(new Intent(CarActivity.this, DetailedHistoryActivity.class)
                                    .putExtra("OrderId", orderId));
                            finish();
                        }
                    }

                    // An empty or null transport map, e.g. before a car is assigned, leaves the
                    // car drawing unchanged.
                    private void onTransportInfoData(HashMap<String, Object> transportData) {
                        if (transportData == null || transportData.isEmpty()) {
                            return;
                        }

                        drawCars(transportData, googleMap);
                    }
                };

        inputs.clear();
        inputs.put("UserId", AppSettings.getUserId());
        inputs.put("OrderId", orderId);

        // Cancels a previous loop so two polls never run at once after a repeated order load.
        if (orderStatusSubscription != null) {
            orderStatusSubscription.unsubscribe();
        }

        // repeatWhen waits ten seconds after each completed round before the next. retryWhen turns
        // every error into a resubscription after the same delay, so request errors are not
        // delivered to onError.
        orderStatusSubscription = Observable
                .zip(
                        Observable.defer(() -> new GetOrderStatusRequest(inputs).GetOrderStatusData()),
                        Observable.defer(() -> new GetOrderTransportRequest(inputs).GetOrderTransportData()),
                        Pair::new)
                .repeatWhen(completed ->
                        completed.delay(ORDER_STATUS_REFRESH_PERIOD, TimeUnit.SECONDS))
                .retryWhen(attempts -> {
                            // исключительно, чтобы продолжить обновлять статус заказа
                            // например, когда пассажир потерял связь с интернетом
                            return attempts.flatMap(num ->
                                    Observable.timer(ORDER_STATUS_REFRESH_PERIOD, TimeUnit.SECONDS));
                        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriberGetOrderStatus);
    }

    /**
     * Also replays the last location, so a location that arrived before the map gets its marker.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        carOverlayDelegate.setMapController(googleMap);
        // Feeding the map into the subject can trigger getOrder when a resume has already been
        // seen.
        mapReadySubject.onNext(googleMap);

        if (mode != null) {
            setupMyLocationByMode(mode);
        }
    }

    @Override
    public void onCameraMove() {
        super.onCameraMove();

        carOverlayDelegate.onCameraMove();
    }

    @Override
    protected void onPause() {
        // Both the polling loop and every pause-resume request stop while in the background, and
        // nothing is restarted until the next resume reloads the order.
        if (orderStatusSubscription != null) {
            orderStatusSubscription.unsubscribe();
        }
        if (pauseResumeSubscriptions != null) {
            pauseResumeSubscriptions.unsubscribe();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Forces the camera to be framed again from the first transport update after returning.
        zoomedToFitCarAndAddress = false;
        // Must come before the resume event below, since that event can call getOrder right away
        // and getOrder adds its request to this set.
        pauseResumeSubscriptions = new CompositeSubscription();
        AppSettings.setShouldRefreshHistory(true);
        // Starts the reload through the combined stream once the map is ready.
        onResumeSubject.onNext(true);
        super.onResume();
    }
}
