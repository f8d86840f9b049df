/*
 * Lets the user pick an address by moving a map and returns the chosen ClientAddress to the caller
 * under the "address" extra. Each time the camera settles, addresses near the map centre are
 * fetched into a spinner and the closest one is selected. That address and the intent's tariff are
 * then used to ask for the nearest car, whose minutes are shown on the centre marker. While the
 * activity is resumed, a timer fetches up to ten cars around the map centre every ten seconds, and
 * an overlay delegate draws them. All request subscriptions go into one composite, which onPause
 * clears.
 */
package ru.ixsalia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.common.CarOverlayDelegate;
import ru.ixsalia.adapters.SpinnerAdapter;
import ru.ixsalia.commands.GetNearAddressesRequest;
import ru.ixsalia.commands.GetNearTransportRequest;
import ru.ixsalia.commands.GetNearestTransportRequest;
import ru.ixsalia.map.AbstractMapActivity;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.structures.TransportInfo;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MapAddressActivity extends AbstractMapActivity {

    /**
     * Period in seconds; onResume multiplies it by 1000 for the Timer's millisecond period, so 10
     * gives 10000 ms between car refreshes.
     */
    private static final long TRANSPORT_INFO_REFRESH_PERIOD = 10L;
    private Button btnUseAddress;
    private View vAddressLoading;
    private View vAddress;
    private Spinner spinner;
    private SpinnerAdapter mySpinnerAdapter;
    /**
     * Backs the spinner adapter, so it is refilled in place on each address response rather than
     * replaced.
     */
    private ArrayList<ClientAddress> items = new ArrayList<>();
    /**
     * The value returned by the use-address button; it is overwritten by spinner selections and by
     * the closest-address pick after every lookup.
     */
    private ClientAddress currentAddress = new ClientAddress();
    private Toolbar toolbar;
    private final CarOverlayDelegate carOverlayDelegate = new CarOverlayDelegate();
    /**
     * Latest nearest-cars response; it is replaced as a whole on each response and drawn on
     * completion and on every camera idle.
     */
    protected HashMap<String, Object> cars = new HashMap<>();
    /**
     * Collects every request subscription, so onPause can cancel them all at once.
     */
    protected CompositeSubscription compositeSubscription = new CompositeSubscription();
    private Timer mapObjectsSyncTimer;
    private AppSettings appSettings;
    /**
     * Kept apart from the composite so each timer tick can cancel the previous nearest-cars
     * request before starting a new one.
     */
    private Subscription nearestTransportSubscription;
    private ImageView ivMarker;

    private View vMarkerTime;
    private TextView tvMarkerTime;
    private TextView tvMarkerTimeLabel;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_map_address);

        toolbar = findViewById(R.id.toolbarMain);
        setupToolBar(toolbar);

        // Map setup is done by the base class; its callbacks below (onMapReady and the camera
        // events) drive the address lookups.
        mapOnCreate(savedInstanceState);

        prepareView();
    }

    private void setupToolBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        String title = getIntent().getStringExtra("AddressTitle");
        // A missing "AddressTitle" extra gives an empty title rather than the default activity
        // label.
        getSupportActionBar().setTitle(title == null ? "" : title);
    }

    private void prepareView() {
        appSettings = new AppSettings(this);
        findViewById(R.id.v_address_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the address panel opens the spinner's dropdown.
                spinner.performClick();
            }
        });
        findViewById(R.id.fabMyLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateToMyLocation();
            }
        });
        mySpinnerAdapter = new SpinnerAdapter(this,
                R.layout.drop_down_item_1,
                items);

        spinner = findViewById(R.id.spinner_nav);
        vAddress = findViewById(R.id.vAddress);
        vAddressLoading = findViewById(R.id.vAddressLoading);

        btnUseAddress = findViewById(R.id.btnUseAddress);

        btnUseAddress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent data = new Intent();
                    // The same Intent object is registered, so the extra added on the next line
                    // still reaches the caller, because finish comes after it.
                    setResult(RESULT_OK, data);
                    data.putExtra("address", currentAddress);
                    finish();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Подождите, данные ещё не загрузились", Toast.LENGTH_SHORT).show();
                }
            }
        });


        spinner.setAdapter(mySpinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The listener can fire while the list is empty, and get(position) would then
                // throw.
                if (!items.isEmpty()){
                    currentAddress = items.get(position);
                    showCurrentAddress(currentAddress);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        ivMarker = findViewById(R.id.ivMarker);
        vMarkerTime = findViewById(R.id.vMarkerTime);
        tvMarkerTime = findViewById(R.id.tvMarkerTime);
        tvMarkerTimeLabel = findViewById(R.id.tvMarkerTimeLabel);
    }

    /**
     * Fades the address panel in and shows the use-address button at once; this reverses
     * showAddressLoading.
     */
    private void showAddress() {
        showView(vAddress, true);
        hideView(vAddressLoading);
        showView(btnUseAddress, false);
    }

    private void showCurrentAddress(ClientAddress currentAddress){
        showAddress();
        // A non-empty institution id gives two lines, with the institution label on top and street
        // plus house number below. Otherwise the street line alone is shown and the second line is
        // removed.
        if(!currentAddress.getInstitutionInfo().getInstId().isEmpty()){
            TextView tv_address_2 = findViewById(R.id.tv_address_2);
            TextView tv_address_1 = findViewById(R.id.tv_address_1);

            String streetAndHome = currentAddress.getStreetName() + " " + currentAddress.getHomeNum();
            tv_address_2.setText(streetAndHome);
            tv_address_1.setVisibility(View.VISIBLE);
            tv_address_2.setVisibility(View.VISIBLE);
            tv_address_1.setText(currentAddress.getInstitutionInfo().getLabel());
        }else {
            TextView tv_address_1 = findViewById(R.id.tv_address_1);
            TextView tv_address_2 = findViewById(R.id.tv_address_2);
            String streetAndHome = currentAddress.getStreetName() + " " + currentAddress.getHomeNum();
            tv_address_1.setText(streetAndHome);
            tv_address_1.setVisibility(View.VISIBLE);
            tv_address_2.setVisibility(View.GONE);
        }
    }

    /**
     * While an address is pending, the panel and button are hidden and the marker goes back to the
     * empty icon with no minutes bubble until an estimate arrives.
     */
    private void showAddressLoading(){
        hideView(vAddress);
        showView(vAddressLoading, false);
        hideView(btnUseAddress);

        ivMarker.setImageResource(R.drawable.ic_marker_empty);
        vMarkerTime.setVisibility(View.GONE);
    }

    /**
     * Scans only the TransportInfo values for the smallest getMinutesJamsTime. For example, values
     * 7 and 3 give 3, and a map with no TransportInfo leaves min at Integer.MAX_VALUE.
     */
    void getMinimalOrderTime(HashMap<String, Object> cars){
        if(cars == null) return;

        int min = Integer.MAX_VALUE;
        for (Map.Entry<String, Object> me : cars.entrySet()) {
            if(me.getValue() instanceof TransportInfo){
                TransportInfo carInfo = (TransportInfo) me.getValue();
                if(carInfo.getMinutesJamsTime() < min) min = carInfo.getMinutesJamsTime();
            }
        }
        // A zero estimate is shown as 1, so values 0 and 5 display "1".
        showMinOrderTime(min == 0 ? 1 : min);
    }

    private void showMinOrderTime(int minutes){
        // Integer.MAX_VALUE marks "no car found": the text becomes "-" and the label is hidden,
        // yet the bubble and the located-marker icon are still shown.
        boolean isHidden = Integer.MAX_VALUE == minutes;

        tvMarkerTime.setText(isHidden ? "-" : String.valueOf(minutes));
        tvMarkerTimeLabel.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
        vMarkerTime.setVisibility(View.VISIBLE);
        ivMarker.setImageResource(R.drawable.maplocation_new);
    }

    /**
     * Asks for the single nearest car for the selected address and tariff; the result is used only
     * for the minutes on the marker.
     */
    private void getNearTransportRequest(ClientAddress address, String tariffId){

        // With no addresses loaded there is nothing to estimate, so no request is made.
        if(items == null || items.size() <= 0) return;

        Subscriber<HashMap<String, Object>> subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(HashMap<String, Object> data) {
                // Removing "code" leaves only the car entries for the minimum scan. Errors are
                // ignored, so the marker keeps the empty icon set during loading.
                data.remove("code");
                getMinimalOrderTime(data);
            }
        };

        HashMap<String, Object> params = new HashMap<>();
        params.clear();
        params.put("UserId", AppSettings.getUserId());
        params.put("HomeObjId", address.getHomeObjId());
        params.put("MaxCars", 1);
        params.put("TariffId", tariffId);

        Subscription subscription = new GetNearTransportRequest(params)
                .GetNearTransportData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        compositeSubscription.add(subscription);
    }

    protected void drawCars(HashMap<String, Object> map){
        // Hands the map to the overlay delegate on the main thread, after a hop through the
        // computation scheduler.
        Subscriber<HashMap<String, Object>> subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(HashMap<String, Object> data) {
                carOverlayDelegate.drawCars(data);
            }
        };
        Subscription subscription = addCarMarkersObservable(map)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        compositeSubscription.add(subscription);
    }

    /**
     * Defers creation until subscription, then emits the given map once and completes, on whatever
     * scheduler subscribeOn chose.
     */
    public Observable<HashMap<String, Object>> addCarMarkersObservable(final HashMap<String, Object> map) {
        return Observable.defer(new Func0<Observable<HashMap<String, Object>>>() {
            @Override
            public Observable<HashMap<String, Object>> call() {
                try {
                    return Observable.just(map);
                }catch (Exception e){
                    Log.e("routes", e.getMessage());
                    return Observable.error(e);
                }
            }
        });
    }

    /**
     * Fetches up to ten cars around the current map centre for the tariff, replaces cars with the
     * response and draws it when the stream completes.
     */
    private void getNearestTransportRequest(String tariffId){

        Subscriber<HashMap<String, Object>> subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                drawCars(cars);
            }

            @Override
            public void onError(Throwable e) {
                Log.e("GetNearestTransport", e.getMessage(), e);
            }

            @Override
            public void onNext(HashMap<String, Object> data) {
                cars.remove("code");
                // Drawing waits for onCompleted, so a response that ends in an error is stored but
                // not drawn until the next camera idle.
                cars = data;
            }
        };

        // Timestamp with a colon in the zone offset; built but not sent with the request
        Date dateNow = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String currentDateTime = sdf.format(dateNow);
        StringBuffer currentDateTimeBuf = new StringBuffer(currentDateTime);
        // For example, an offset formatted as "+0300" becomes "+03:00", because the colon is
        // inserted two characters before the end.
        currentDateTimeBuf.insert(currentDateTime.length()-2, ":");

        HashMap<String, Object> params = new HashMap<>();
        params.clear();
        params.put("UserId", AppSettings.getUserId());
        LatLng centerCoordinates = getMapCenter();
        Double latitude = centerCoordinates.latitude;
        Double longitude = centerCoordinates.longitude;
        params.put("Lat", String.valueOf(latitude));
        params.put("Lon", String.valueOf(longitude));
        params.put("TariffId", tariffId);
        params.put("MaxCars", 10);
        // Cancelling the previous request stops an older, slower response from overwriting cars
        // after a newer one. Removing it also stops the composite from growing with every tick.
        if(nearestTransportSubscription != null){
            nearestTransportSubscription.unsubscribe();
            compositeSubscription.remove(nearestTransportSubscription);
        }
        nearestTransportSubscription = new GetNearestTransportRequest(params)
                .GetNearestTransportData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        compositeSubscription.add(nearestTransportSubscription);
    }

    private void getNearAddressesRequest(LatLng point){

        // The loading state is shown at once; the panel comes back only in onCompleted and only
        // when addresses were found.
        showAddressLoading();

        final Subscriber<HashMap<String, Object>> subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                mySpinnerAdapter.notifyDataSetChanged();
                // With no addresses the panel stays in its loading state and no car estimate is
                // requested.
                if (items.isEmpty()) {
                    return;
                }
                int selected = 0;
                for (int i = 0; i < items.size(); i++) {
                    // Keeps the first index with the smallest distance, so distances [120, 40, 40]
                    // select index 1.
                    if (items.get(i).getDistance() < items.get(selected).getDistance()) {
                        selected = i;
                    }
                }
                spinner.setSelection(selected);

                // Reading the item back from the spinner keeps currentAddress consistent with what
                // the spinner displays.
                currentAddress = (ClientAddress) spinner.getSelectedItem();
                showCurrentAddress(currentAddress);
                showAddress();

                String tariffId = getSelectedTariffId();
                // Without a "TariffId" extra no estimate is requested and the marker stays on the
                // empty icon.
                if(tariffId != null){
                    getNearTransportRequest(currentAddress, tariffId);
                }

            }

            @Override
            public void onError(Throwable e) {
                Log.e("GetNearAddress", e.getMessage(), e);

            }

            @Override
            public void onNext(HashMap<String, Object> data) {
                // The list is cleared only when a response arrives, so after an error the spinner
                // keeps the previous addresses.
                items.clear();
                data.remove("code");

                for (Map.Entry<String, Object> me : data.entrySet()) {
                    // Every remaining value is cast to ClientAddress; a value of any other type
                    // would throw ClassCastException here.
                    items.add((ClientAddress) me.getValue());
                }
            }
        };

        HashMap<String, Object> params = new HashMap<>();
        params.clear();

        params.put("UserId", AppSettings.getUserId());
        Double latitude = point.latitude;
        Double longitude = point.longitude;
        params.put("Lat", String.valueOf(latitude));
        params.put("Lon", String.valueOf(longitude));

        Subscription subscription = new GetNearAddressesRequest(params)
                .GetNearAddressesData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        compositeSubscription.add(subscription);
    }

    private String getSelectedTariffId(){
        return getIntent().getStringExtra("TariffId");
    }

    @Override
    protected LatLng getInitialPoint(){
        LatLng initialPoint = getIntent().getParcelableExtra("LatLng");
        if(initialPoint == null){
            // Without a "LatLng" extra the map opens at the base class's DEFAULT_LOCATION.
            initialPoint = DEFAULT_LOCATION;
        }
        return initialPoint;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like back, so no result is set and the caller gets the
                // activity's default canceled result.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new Timer is made on each resume because onPause cancels the old one and a cancelled
        // Timer cannot be scheduled again. A delay of 0 makes the first request immediate.
        mapObjectsSyncTimer = new Timer();
        mapObjectsSyncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the request and its UI work are
                // posted to the main-thread handler.
                handler.post(() -> getNearestTransportRequest(getSelectedTariffId()));
            }
        }, 0, TRANSPORT_INFO_REFRESH_PERIOD * 1000);
    }

    @Override
    public void onPause() {
        if(mapObjectsSyncTimer != null) {
            mapObjectsSyncTimer.cancel();
        }
        // clear() keeps the composite usable for subscriptions added after resuming
        compositeSubscription.clear();
        super.onPause();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        // The delegate needs the map before it can draw any car markers.
        carOverlayDelegate.setMapController(googleMap);

        // Starts the first address lookup for the centre the map opens on.
        getNearAddressesRequest(getMapCenter());

        ivMarker.setImageResource(R.drawable.ic_marker_empty);
    }

    @Override
    public void onCameraMove() {
        super.onCameraMove();

        carOverlayDelegate.onCameraMove();

        // While the camera moves, the shown address and estimate belong to the old centre, so the
        // loading state replaces them.
        showAddressLoading();
    }

    @Override
    public void onCameraIdle() {
        super.onCameraIdle();

        // Redraws the last known cars and looks up addresses for the new centre; the car list
        // itself is refreshed only by the timer.
        drawCars(cars);
        getNearAddressesRequest(getMapCenter());
    }

    private void showView(View view, boolean isAnimated){
        // The animated path starts from alpha 0 and fades in. The plain path resets alpha to 1,
        // undoing a fade that may have been interrupted.
        if(isAnimated) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).start();
        }else{
            view.setAlpha(1f);
            view.setVisibility(View.VISIBLE);
        }
    }

    private void hideView(View view){
        // INVISIBLE keeps the view's layout space, so the surrounding layout does not shift
        // between the loading and address states.
        view.setVisibility(View.INVISIBLE);
    }
}
