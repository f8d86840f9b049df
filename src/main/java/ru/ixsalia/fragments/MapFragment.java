/*
 * Drives the map home screen: it logs in, opens a session, loads tariffs and the client's order
 * history, and keeps the address under the map center, the pickup time above the marker and nearby
 * cars current as the camera moves. onCreate wires three observers to the PublishSubjects, then
 * either calls login, which chains createSession, which requests history, tariffs and near
 * addresses, or, on a restored state, reloads tariffs and history directly. Each camera idle
 * pushes the map center into cameraIdleSubject, which feeds a debounced address lookup, per-tariff
 * pickup time requests combined with the tariff preview, and a cars request combined with the
 * selected tariff tab, which also starts a 10 second refresh timer. Request subscriptions and
 * retries go into compositeSubscription, released in onDestroy, while onPause cancels the refresh
 * timer.
 */
package ru.ixsalia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import com.annimon.stream.Stream;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.DetailedHistoryActivity;
import ru.ixsalia.activities.FavoriteAddressPickerActivity;
import ru.ixsalia.activities.InputAddressActivity;
import ru.ixsalia.activities.MainActivity;
import ru.ixsalia.activities.SMSConfirmationActivity;
import ru.ixsalia.activities.SetupOrderActivity;
import ru.ixsalia.activities.SingleFragmentActivity;
import ru.ixsalia.activities.common.CarOverlayDelegate;
import ru.ixsalia.activities.common.GlobalNavigator;
import ru.ixsalia.adapters.SpinnerAdapter;
import ru.ixsalia.commands.CreateSessionRequest;
import ru.ixsalia.commands.GetClientHistoryRequest;
import ru.ixsalia.commands.GetNearAddressesRequest;
import ru.ixsalia.commands.GetNearTransportRequest;
import ru.ixsalia.commands.GetNearestTransportRequest;
import ru.ixsalia.commands.GetTariffsRequest;
import ru.ixsalia.commands.LoginRequest;
import ru.ixsalia.home.HomeSettingsFragment;
import ru.ixsalia.interfaces.LoginComplete;
import ru.ixsalia.map.AbstractMapFragment;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.structures.OrderTemplate;
import ru.ixsalia.structures.Tariff;
import ru.ixsalia.structures.TransportInfo;
import ru.ixsalia.tariffs.SelectTariffFragment;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Clicks on the edit-order area, the address list area and the next button all arrive at this
 * fragment's onClick, registered at the end of prepareView.
 */
public class MapFragment extends AbstractMapFragment implements View.OnClickListener {

    public static final String TAG = "MapFragment";
    /**
     * Id of the synthetic last preview entry that opens the full tariff list;
     * getPickUpTimeForAddressAndTariff skips it, and the tab listener never stores it as the
     * selected tariff.
     */
    public static final String ALL_TARIFFS_ID = "-1";
    public static final String ALL_TARIFFS_TITLE = "Все\nтарифы";

    /**
     * getTariffs keeps at most one less than this many real tariffs and adds the all-tariffs
     * entry. For example 7 tariffs give 4 real tabs plus 1, so 5 tabs; 2 tariffs give 2 plus 1, so
     * 3 tabs.
     */
    public static final int TARIFFS_PREVIEW_LIMIT = 5;
    /**
     * In seconds; used both as the map-objects timer delay and period (multiplied by 1000 for
     * milliseconds) and as the wait before a failed tariffs request is issued again.
     */
    private static final long TRANSPORT_INFO_REFRESH_PERIOD = 10;
    /**
     * Shared request code for the template, SMS confirmation and order settings screens.
     */
    private static final int REQUEST_CODE_REG = 1;

    // Views
    private ViewGroup vButtons;
    /**
     * Marker image switches between ic_marker_empty while the camera moves and maplocation_new
     * once a pickup time is shown in vMarkerTime.
     */
    private ImageView ivMarker;
    private View vAddress;
    private View vAddressLoading;
    private TabLayout tlTariffs;
    private Button btnIAmHere;
    private Spinner spinner;
    private View vMarkerTime;
    private TextView tvMarkerTime;
    private TextView tvMarkerTimeLabel;

    /**
     * Draws car markers; it receives the map in onMapReady, is told of camera moves in
     * onCameraMove, and draws whatever map drawCars hands it.
     */
    private final CarOverlayDelegate carOverlayDelegate = new CarOverlayDelegate();

    // Data
    private SpinnerAdapter mySpinnerAdapter;
    private AppSettings appSettings;
    /**
     * Set by getHistory to whether any order in the latest history reply has one of the listed
     * status codes.
     */
    private boolean hasActiveOrder;

    /**
     * Latest reply of the nearest transport request; getCarsForSelectedTariff replaces the whole
     * map and drawCarsData reads whatever map is current when it is subscribed.
     */
    HashMap<String, Object> cars = new HashMap<>();

    /**
     * Hides the next button and the tariff tabs, then logs in again; on success login leads to
     * createSession and getTariffs, which show them again for the new account.
     */
    public void onAccountChanged() {
        btnIAmHere.setVisibility(View.GONE);
        tlTariffs.setVisibility(View.INVISIBLE);
        login();
    }

    // Data
    private LoginComplete loginComplete;
    /**
     * Full tariff list from the last successful tariffs reply; pickup replies write their minimum
     * times into its entries, and the wheel chair button and the full tariff picker read it.
     */
    private List<Tariff> tariffs = new ArrayList<>();
    /**
     * Rebuilt from AppSettings by loadTemplates before each use.
     */
    private List<OrderTemplate> templates;
    /**
     * Id of the real tariff on the selected tab; empty until a real tab is selected, and set to
     * null by getTariffIdBySelectedTab when the preview is empty.
     */
    private String selectedTariffId = "";
    /**
     * Model for the tab strip: entry i is shown on tab i, and the last entry is the all-tariffs
     * entry, so code indexing it by tab position depends on the two staying in step.
     */
    private List<Tariff> tariffsPreview = new ArrayList<>();
    /**
     * Backing list of the spinner adapter; the near-address reply clears and refills this same
     * list and then calls notifyDataSetChanged.
     */
    private ArrayList<ClientAddress> nearAddresses = new ArrayList<>();
    /**
     * Point of the last started address lookup; getNearAddressesRequest skips a new lookup for an
     * equal point.
     */
    private LatLng nearAddressesPoint = null;
    private ClientAddress currentAddress = new ClientAddress();
    private String errorCode = "";
    private Timer mapObjectsSyncTimer;
    /**
     * Kept apart from the composite so a new address lookup can unsubscribe the previous one
     * before its reply lands.
     */
    private Subscription nearestAddressesSubscription;
    /**
     * Same role for the cars request: a new request cancels the previous one so an older reply
     * cannot overwrite newer cars.
     */
    private Subscription nearestTransportSubscription;
    /**
     * Holds every request, retry and subject observer started here; created in onCreate and
     * unsubscribed in onDestroy.
     */
    private CompositeSubscription compositeSubscription;
    /**
     * A no-argument Handler binds to the looper of the thread that created it; timer ticks are
     * posted through it so the refresh runs there instead of on the Timer thread.
     */
    private Handler handler = new Handler();

    /**
     * Map center at each camera idle while a user and session exist; all three observers built in
     * onCreate read from it.
     */
    private final PublishSubject<LatLng> cameraIdleSubject = PublishSubject.create();
    /**
     * Receives the selected real tariff id each time a real tariff tab is selected.
     */
    private final PublishSubject<String> tariffSelectedSubject = PublishSubject.create();
    /**
     * Receives the new preview list after each successful tariffs load.
     */
    private final PublishSubject<List<Tariff>> tariffsPreviewSubject = PublishSubject.create();

    /**
     * compositeSubscription must be created before login, getTariffs or getHistory run, since each
     * of them adds its subscription to it. The subject observers are subscribed first as well,
     * because a PublishSubject drops values sent before anyone is subscribed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Releases the observers and requests of an earlier onCreate on the same instance before
        // new ones replace them.
        if (compositeSubscription != null)
            compositeSubscription.unsubscribe();

        compositeSubscription = new CompositeSubscription();
        compositeSubscription.addAll(
                observeCameraIdle(),
                observeCurrentAddressAndTariffs(),
                observeCameraIdleAndSelectedTariff()
        );

        appSettings = new AppSettings(getContext());

        // A fresh start logs in; a restored state relies on the user and session ids already
        // stored in AppSettings and only reloads tariffs and history.
        if(savedInstanceState == null){
            login();
        }else {
            getTariffs();
            getHistory();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        Toolbar toolbar = ((MainActivity) getActivity()).getToolbar();
        toolbar.setTitle(R.string.main_screen_title);
        toolbar.setLogo(null);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout through createView, so prepareView has to run after
        // it to find the child views.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        prepareView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loginComplete = (MainActivity) getActivity();
    }

    /**
     * Fills one tariff tab. The time is in minutes, and Integer.MAX_VALUE means unknown: 7 shows
     * "7 мин", MAX_VALUE shows "-". A time of 0 hides the text but keeps its space, while the
     * all-tariffs entry has its timing removed from the layout altogether.
     */
    private void bindTariffTab(View tabView, String tariffId, String tariffName, int time) {
        ((TextView) tabView.findViewById(R.id.tv_title)).setText(tariffName);

        TextView tvTiming = (TextView) tabView.findViewById(R.id.tv_timing);
        tvTiming.setText(Integer.MAX_VALUE == time ? "-" : time + " мин");

        if (ALL_TARIFFS_ID.equals(tariffId)) {
            tvTiming.setVisibility(View.GONE);
        } else {
            tvTiming.setVisibility(time == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Removes only the first child carrying the wheel chair id and stops, so at most one view goes
     * per call.
     */
    private void removeWheelChairButton(ViewGroup vButtons) {
        for (int i = 0; i < vButtons.getChildCount(); i++) {
            final View child = vButtons.getChildAt(i);
            if (child.getId() == R.id.fabWheelChair) {
                vButtons.removeView(child);
                break;
            }
        }
    }

    private void addWheelChairButton(ViewGroup vButtons) {

        // getTariffs can call this after every tariffs load; removing first keeps a single wheel
        // chair button in the column.
        removeWheelChairButton(vButtons); // prevent button list duplication

        final FloatingActionButton fab = (FloatingActionButton) LayoutInflater.from(vButtons.getContext()).inflate(R.layout.fab_main, null, false);
        fab.setId(R.id.fabWheelChair);
        fab.setImageResource(R.drawable.ic_wheel_chair);
        fab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        // The click uses the first wheel chair tariff of the full list, not the selected tab; if
        // none exists it shows a dialog instead. The address passed on is null when no near
        // addresses are loaded.
        fab.setOnClickListener(v -> {
            final ClientAddress clientAddress = getClientAddress();

            Stream.of(tariffs)
                    .filter(Tariff::isWheelChair)
                    .findFirst()
                    .executeIfPresent(wheelChairTariff -> openOrderSettings(clientAddress, wheelChairTariff))
                    .executeIfAbsent(() -> new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.main_screen_wheel_chair_not_found)
                            .setPositiveButton(R.string.common_button_ok, (di, i) -> di.dismiss())
                            .show());
        });

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.standard_margin_half_and_min);

        fab.setLayoutParams(params);

        // Index 0 puts the wheel chair button before all buttons built in prepareView.
        vButtons.addView(fab, 0);
    }

    private void prepareView(View view) {
        view.findViewById(R.id.fabLocation).setOnClickListener(v -> animateToMyLocation());

        vButtons = view.findViewById(R.id.vButtons);

        // The list is copied, so the reverse does not reorder AppSettings' own list. Checked
        // buttons A, B, C are reversed to C, B, A, and inserting each at index 0 gives [C], then
        // [B, C], then [A, B, C], which is the settings order.
        final List<HomeSettingsFragment.HomeButtonItem> settings = new ArrayList<>(AppSettings.getHomeButtons());
        Collections.reverse(settings); // because we are adding to position 0 each button

        // Only checked buttons are built; any other type, the wheel chair button included, falls
        // to default here and is handled after tariffs load.
        for (HomeSettingsFragment.HomeButtonItem it: settings) {
            if (it.isChecked()) {
                switch (it.getType()) {
                    case HISTORY:
                        final FloatingActionButton fabHistory = new FloatingActionButton(vButtons.getContext());
                        fabHistory.setImageResource(R.drawable.ic_history);
                        fabHistory.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        fabHistory.setOnClickListener(v -> openHistory());

                        final LinearLayout.LayoutParams historyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        historyParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.standard_margin_half_and_min);

                        fabHistory.setLayoutParams(historyParams);
                        vButtons.addView(fabHistory, 0);
                        break;

                    case FAVORITES:
                        final FloatingActionButton fabFavorite = new FloatingActionButton(vButtons.getContext());
                        fabFavorite.setImageResource(R.drawable.ic_favorites);
                        fabFavorite.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        fabFavorite.setOnClickListener(v -> openFavoriteAddressPicker());

                        final LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        favoriteParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.standard_margin_half_and_min);

                        fabFavorite.setLayoutParams(favoriteParams);
                        vButtons.addView(fabFavorite, 0);
                        break;

                    case QUICK_ORDER:
                        final FloatingActionButton fabQuickOrder = new FloatingActionButton(vButtons.getContext());
                        // Only the quick order button gets an id, so updateQuickOrderVisibility
                        // can find it later.
                        fabQuickOrder.setId(R.id.fabQuickOrder);
                        fabQuickOrder.setImageResource(R.drawable.ic_car);
                        fabQuickOrder.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        fabQuickOrder.setOnClickListener(v -> showQuickOrderDialog());

                        final LinearLayout.LayoutParams quickOrderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        quickOrderParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.standard_margin_half_and_min);

                        fabQuickOrder.setLayoutParams(quickOrderParams);
                        vButtons.addView(fabQuickOrder, 0);
                        break;

                    case TEMPLATES:
                        final FloatingActionButton fabTemplates = new FloatingActionButton(vButtons.getContext());
                        fabTemplates.setImageResource(R.drawable.ic_templates);
                        fabTemplates.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        fabTemplates.setOnClickListener(v -> useTemplate());

                        final LinearLayout.LayoutParams templatesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        templatesParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.standard_margin_half_and_min);

                        fabTemplates.setLayoutParams(templatesParams);
                        vButtons.addView(fabTemplates, 0);
                        break;

                    default:
                        break;
                }
            }
        }

        tlTariffs = view.findViewById(R.id.tl_tariffs);
        // Tab selection drives the selected tariff: a real tariff is recorded and pushed to
        // tariffSelectedSubject, while the all-tariffs entry opens the full list instead.
        tlTariffs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                final int position = tab.getPosition();

                // The tab position indexes tariffsPreview directly, which works only while tabs
                // and preview entries are in the same order.
                final Tariff tariff = tariffsPreview.get(position);

                if (!ALL_TARIFFS_ID.equals(tariff.getId())) {
                    tab.getCustomView().findViewById(R.id.v_unchecked_margin).setVisibility(View.GONE);
                    selectedTariffId = getTariffIdBySelectedTab();

                    tariffSelectedSubject.onNext(selectedTariffId);

                    for (Tariff it : tariffs) {
                        if (it.getId().equals(selectedTariffId)) {
                            // A stored time above 0 came from a pickup reply and is shown at once,
                            // without waiting for the next request.
                            final int minOrderTime = it.getMinOrderTime();

                            if (minOrderTime > 0) {
                                showMinOrderTime(minOrderTime);
                            }

                            // The quick order button follows the newly selected tariff's stored
                            // time and taxometer id.
                            updateQuickOrderVisibility(it);

                            break;
                        }
                    }
                } else {
                    // Select All Tariffs
                    SelectTariffFragment selectTariffFragment = SelectTariffFragment.create(tariffs, selectedTariffId);

                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, selectTariffFragment, "SelectTariffFragment")
                            .commit();

                    for (int i = 0; i < tlTariffs.getTabCount(); i++) {
                        final Tariff t = tariffsPreview.get(i);

                        if (t.getId().equals(selectedTariffId)) {
                            tlTariffs.getTabAt(i).select();
                        }
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // The margin view is shown on unselected tabs and hidden on the selected one, both
                // here and on reselect.
                tab.getCustomView().findViewById(R.id.v_unchecked_margin).setVisibility(View.VISIBLE);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                tab.getCustomView().findViewById(R.id.v_unchecked_margin).setVisibility(View.GONE);
            }
        });

        // Templates are loaded here once; useTemplate reloads them before each use.
        loadTemplates();

        mySpinnerAdapter = new SpinnerAdapter(getContext(), R.layout.drop_down_item_1, nearAddresses);

        spinner = (Spinner) view.findViewById(R.id.spinner_nav);
        spinner.setAdapter(mySpinnerAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The listener can fire while the list is empty, so the position is used only when
                // the list has entries.
                if (!nearAddresses.isEmpty()) {
                    currentAddress = nearAddresses.get(position);
                    showCurrentAddress(currentAddress);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        ivMarker = (ImageView) view.findViewById(R.id.ivMarker);
        vMarkerTime = view.findViewById(R.id.vMarkerTime);
        tvMarkerTime = (TextView) view.findViewById(R.id.tvMarkerTime);
        tvMarkerTimeLabel = (TextView) view.findViewById(R.id.tvMarkerTimeLabel);

        btnIAmHere = (Button) view.findViewById(R.id.btn_next);

        vAddress = view.findViewById(R.id.vAddress);
        vAddressLoading = view.findViewById(R.id.vAddressLoading);

        view.findViewById(R.id.v_edit_order).setOnClickListener(this);
        view.findViewById(R.id.v_address_list).setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);
    }

    /**
     * Keeps only stored templates whose order id is non-empty, in the order of AppSettings' id
     * list.
     */
    private void loadTemplates() {
        templates = new ArrayList<>();

        for (final String id : AppSettings.getListOrderId()) {
            OrderTemplate template = AppSettings.getTemplate(id);
            if (!TextUtils.isEmpty(template.getOrderId())) {
                templates.add(template);
            }
        }
    }

    private void openHistory() {
        GlobalNavigator.openFragmentActivity(getActivity(), SingleFragmentActivity.class, HistoryFragment.class,
                new Bundle(), getString(R.string.home_settings_screen_button_history));
    }

    private void openFavoriteAddressPicker() {
        final Intent intent = new Intent(getActivity(), FavoriteAddressPickerActivity.class);
        // Request code 3 is what onActivityResult checks to take the picked favorite address.
        startActivityForResult(intent, 3);
    }

    /**
     * With exactly one template it opens the order setup with that template; with zero or several
     * it opens the template list, flagged to finish its activity.
     */
    private void useTemplate() {
        loadTemplates();
        if (templates.size() == 1) {
            Intent intent = new Intent(getActivity(), SetupOrderActivity.class);
            intent.putExtra("data", templates.get(0));
            startActivityForResult(intent, REQUEST_CODE_REG);
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("FinishActivity", true);

            GlobalNavigator.openFragmentActivity(getActivity(), SingleFragmentActivity.class, TemplateFragment.class,
                    bundle, getString(R.string.templates_screen_title));
        }
    }

    /**
     * Inserts the tariff before the last, all-tariffs entry when it is not in the preview yet, and
     * appends a blank tab so the tab count still equals the preview size. The rebind then
     * reassigns tabs by index: preview [A, B, All] becomes [A, B, C, All], and tab 2 now shows C
     * while the new tab 3 shows All. Finally the tab with the same id is selected.
     */
    public void onTariffSelected(Tariff tariff) {
        // right before "All tariffs"
        if (!tariffsPreview.contains(tariff)) {
            tariffsPreview.add(tariffsPreview.size() - 1, tariff);

            TabLayout.Tab newTab = tlTariffs.newTab();
            newTab.setCustomView(R.layout.tab_item_tariff);

            tlTariffs.addTab(newTab);
        }

        refreshTariffTabLayout();

        for (int i = 0; i < tlTariffs.getTabCount(); i++) {
            final Tariff t = tariffsPreview.get(i);

            if (tariff.getId().equals(t.getId())) {
                tlTariffs.getTabAt(i).select();
            }
        }
    }

    /**
     * With alpha the view fades in from transparent; without it the alpha is reset to 1 so an
     * earlier fade cannot leave it invisible.
     */
    private void showView(View view, boolean alpha) {
        if (alpha) {
            view.setAlpha(0);
            view.setVisibility(View.VISIBLE);

            view.animate().alpha(1).start();
        } else {
            view.setAlpha(1);
            view.setVisibility(View.VISIBLE);
        }
    }

    private void hideView(View view) {
        // INVISIBLE keeps the view's space, so the layout does not jump while loading.
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * The next button is hidden while an address loads, so an order cannot start from a stale
     * address.
     */
    private void showAddressLoading() {
        hideView(vAddress);
        showView(vAddressLoading, false);
        hideView(btnIAmHere);
    }

    /**
     * The next button returns only once a non-empty tariff list is loaded.
     */
    private void showAddress() {
        showView(vAddress, true);
        hideView(vAddressLoading);

        if (tariffs != null && tariffs.size() > 0) {
            showView(btnIAmHere, false);
        }
    }

    private void showCurrentAddress(ClientAddress currentAddress) {
        final View view = getView();

        // view has been destroyed
        if (view == null) {
            return;
        }

        showAddress();

        if (!currentAddress.getInstitutionInfo().getInstId().isEmpty()) {
            final TextView tvAddress2 = (TextView) view.findViewById(R.id.tv_address_2);
            final TextView tvAddress1 = (TextView) view.findViewById(R.id.tv_address_1);

            tvAddress2.setText(currentAddress.getStreetName() + " " + currentAddress.getHomeNum());

            tvAddress1.setVisibility(View.VISIBLE);
            tvAddress2.setVisibility(View.VISIBLE);
            tvAddress1.setText(currentAddress.getInstitutionInfo().getLabel());
        } else {
            final TextView tvAddress1 = (TextView) view.findViewById(R.id.tv_address_1);
            final TextView tvAddress2 = (TextView) view.findViewById(R.id.tv_address_2);

            tvAddress1.setText(currentAddress.getStreetName() + " " + currentAddress.getHomeNum());

            tvAddress1.setVisibility(View.VISIBLE);
            tvAddress2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v_edit_order:
                Intent intent = new Intent(getActivity(), InputAddressActivity.class);

                // The address is passed only when near addresses exist, indexed by the spinner's
                // current selection.
                if (nearAddresses.size() != 0) {
                    intent.putExtra("address", nearAddresses.get(spinner.getSelectedItemPosition()));
                }

                // The input screen gets the map center and the selected tariff id along with the
                // start address title and type.
                LatLng mapCenterCoords = getMapCenter();

                intent.putExtra("Lat", mapCenterCoords.latitude);
                intent.putExtra("Lon", mapCenterCoords.longitude);
                intent.putExtra("TariffId", selectedTariffId);
                intent.putExtra("AddressTitle", getString(R.string.address_title_from));
                intent.putExtra("AddressType", InputAddressActivity.AddressType.FROM_ADDRESS);

                startActivity(intent);
                break;

            case R.id.btn_next:
                // getSelectedTariff can return null; openOrderSettings then reloads tariffs and
                // shows a dialog instead of opening the next screen.
                openOrderSettings(getClientAddress(), getSelectedTariff());
                break;

            case R.id.v_address_list:
                spinner.performClick();
                break;
        }
    }

    /**
     * Returns the preview entry on the selected tab, or null when no tab is selected (position -1)
     * or the position is outside the preview.
     */
    private Tariff getSelectedTariff() {
        final int selectedTabPosition = tlTariffs.getSelectedTabPosition();
        if (selectedTabPosition >= 0 && selectedTabPosition < tariffsPreview.size()) {
            return tariffsPreview.get(selectedTabPosition);
        }
        return null;
    }

    private ClientAddress getClientAddress() {
        // Null when no near addresses are loaded; otherwise the spinner's selected entry.
        return nearAddresses.size() != 0 ? nearAddresses.get(spinner.getSelectedItemPosition()) : null;
    }

    /**
     * Nothing happens when no tab is selected. The message joins two fixed strings around the
     * selected tariff's HTML taxometer description, then the confirmation question; "yes" starts
     * quickOrder.
     */
    private void showQuickOrderDialog() {
        final int selectedTabPosition = tlTariffs.getSelectedTabPosition();
        if (selectedTabPosition != -1) {
            final Tariff tariff = tariffsPreview.get(selectedTabPosition);

            new AlertDialog.Builder(getActivity())
                    .setMessage(new SpannableStringBuilder(getString(R.string.common_taxometr_desc_1))
                            .append("\n\n")
                            .append(Html.fromHtml(tariff.getTaxometrDescription()))
                            .append("\n\n")
                            .append(getString(R.string.common_taxometer_desc_2))
                            .append("\n\n\n")
                            .append(getString(R.string.main_screen_quick_order_dialog_confirmation_message)))
                    .setPositiveButton(R.string.confirmation_yes, (di, i) -> quickOrder())
                    .setNegativeButton(R.string.confirmation_no, (di, i) -> di.dismiss())
                    .show();
        }
    }

    private void quickOrder() {
        final Intent intent = new Intent(getActivity(), SetupOrderActivity.class);

        final ClientAddress clientAddress = getClientAddress();
        if (clientAddress != null) {
            intent.putExtra("address", clientAddress);
        }

        final int tabIndex = tlTariffs.getSelectedTabPosition();
        if (tabIndex != -1) {
            intent.putExtra("TariffId", tariffsPreview.get(tabIndex).getId());
            intent.putExtra("QuickOrder", true);

            // Started through the activity, so the result for code 4 goes to the activity's
            // onActivityResult, not this fragment's.
            getActivity().startActivityForResult(intent, 4);
        }
    }

    /**
     * A missing tariff reloads the tariff list and informs the user. Otherwise the destination
     * address screen opens with the start address, when known, and the tariff id, its result going
     * to the host activity with REQUEST_CODE_REG.
     */
    private void openOrderSettings(ClientAddress clientAddress, Tariff tariff) {
        if (tariff == null) {
            getTariffs();

            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.main_screen_tariff_not_selected)
                    .setPositiveButton(R.string.common_button_ok, (di, i) -> di.dismiss())
                    .show();
            return;
        }

        final Intent intent = new Intent(getActivity(), InputAddressActivity.class);

        if (clientAddress != null) {
            intent.putExtra("StartAddress", clientAddress);
        }

        intent.putExtra("TariffId", tariff.getId());
        intent.putExtra("AddressTitle", getString(R.string.address_title_to));
        intent.putExtra("AddressType", InputAddressActivity.AddressType.TO_ADDRESS);

        getActivity().startActivityForResult(intent, REQUEST_CODE_REG);
    }

    /**
     * Loads the tariff list for the stored user and session. Each emission replaces outputs, and
     * onCompleted acts on the last one: a code of "1" with a non-empty list shows the next button,
     * sets the wheel chair button, builds the preview, emits it and rebuilds the tabs.
     */
    private void getTariffs() {
        final HashMap<String, Object> inputs = new HashMap<>();
        final HashMap<String, Object> outputs = new HashMap<>();

        final Subscriber<HashMap<String, Object>> tariffSubscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                // An empty outputs map means the request completed without emitting anything.
                if (outputs.isEmpty()) {
                    return;
                }

                if (outputs.get("code").equals("1")) {
                    tariffs = (List<Tariff>) outputs.get("tariffs");
                    if (tariffs == null) {
                        return;
                    }

                    // With no tariffs the next button is removed and a warning is shown; the tabs
                    // and preview keep their earlier state.
                    if (tariffs.isEmpty()) {
                        btnIAmHere.setVisibility(View.GONE);

                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.no_tariffs_warning)
                                .setPositiveButton(R.string.common_button_ok, (di, i) -> di.dismiss())
                                .show();
                        return;
                    }

                    btnIAmHere.setAlpha(0);
                    btnIAmHere.setVisibility(View.VISIBLE);
                    btnIAmHere.animate().alpha(1).setDuration(400).start();

                    // show wheelChair button
                    Stream.of(AppSettings.getHomeButtons())
                            .filter(item -> item.getType() == HomeSettingsFragment.HomeButton.WHEEL_CHAIR && item.isChecked())
                            .findFirst()
                            .executeIfPresent(item -> {
                                Stream.of(tariffs)
                                        .filter(Tariff::isWheelChair)
                                        .findFirst()
                                        .executeIfPresent(wheelChair -> addWheelChairButton(vButtons))
                                        .executeIfAbsent(() -> removeWheelChairButton(vButtons));
                            })
                            .executeIfAbsent(() -> removeWheelChairButton(vButtons));

                    int previewCount = Math.min(tariffs.size(), TARIFFS_PREVIEW_LIMIT - 1);
                    // subList takes the first previewCount entries, and copying them into a new
                    // list lets the all-tariffs entry be added without touching tariffs.
                    tariffsPreview = new ArrayList<>(tariffs.subList(0, previewCount));

                    Tariff allTariffsEntry = new Tariff();
                    allTariffsEntry.setName(ALL_TARIFFS_TITLE);
                    allTariffsEntry.setId(ALL_TARIFFS_ID);

                    tariffsPreview.add(allTariffsEntry);
                    tlTariffs.setTabMode(TabLayout.MODE_SCROLLABLE);
                    tlTariffs.setTabGravity(TabLayout.GRAVITY_FILL);

                    // Emitting the preview lets the combined camera and tariffs observer request a
                    // pickup time for each real tariff at the last camera point.
                    tariffsPreviewSubject.onNext(tariffsPreview);

                    // The tab listener reads tariffsPreview by position, so the field must already
                    // hold the new preview when tabs are added and selected here.
                    setupTariffsTabLayout(tariffsPreview);
                }
            }

            @Override
            public void onError(Throwable e) {
                Timber.w(e, "GetTariffsRequest");

                // A failed request is issued again after one refresh period; the wait ends with the
                // fragment.
                compositeSubscription.add(Observable.timer(TRANSPORT_INFO_REFRESH_PERIOD, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(tick -> getTariffs()));
            }

            @Override
            public void onNext(HashMap<String, Object> stringObjectHashMap) {
                // Only the last emission is kept, for onCompleted to read.
                outputs.clear();
                outputs.putAll(stringObjectHashMap);
            }
        };

        inputs.clear();
        inputs.put("UserId", AppSettings.getUserId());
        inputs.put("SessionId", AppSettings.getSessionId());

        // The request runs on the io scheduler and its callbacks on the main thread, where they
        // touch views.
        Subscription subscription = new GetTariffsRequest(inputs).GetTariffsData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tariffSubscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Fades the strip in, then replaces all tabs with one tab per entry, bound with the entry's
     * stored time. The first tab is selected only when there is more than one entry.
     */
    private void setupTariffsTabLayout(final List<Tariff> payload) {
        tlTariffs.setAlpha(0);
        tlTariffs.setVisibility(View.VISIBLE);
        tlTariffs.animate().alpha(1).setDuration(400).start();
        tlTariffs.removeAllTabs();

        for (int i = 0; i < payload.size(); i++) {
            final Tariff tariff = payload.get(i);
            final TabLayout.Tab tab = tlTariffs.newTab();
            tab.setCustomView(R.layout.tab_item_tariff);

            bindTariffTab(tab.getCustomView(), tariff.getId(), tariff.getName(), tariff.getMinOrderTime());

            tlTariffs.addTab(tab);
        }

        if (payload.size() > 1) {
            tlTariffs.getTabAt(0).select();
        }
    }

    /**
     * Rebinds each tab from the preview entry with the same index, so stored pickup times reach
     * the tab labels; it assumes the tab count is not larger than the preview size.
     */
    private void refreshTariffTabLayout() {
        for (int i = 0; i < tlTariffs.getTabCount(); i++) {
            TabLayout.Tab tab = tlTariffs.getTabAt(i);
            Tariff tariff = tariffsPreview.get(i);

            bindTariffTab(tab.getCustomView(), tariff.getId(), tariff.getName(), tariff.getMinOrderTime());
        }
    }

    /**
     * Hands the current cars map to the overlay on the main thread; errors are dropped.
     */
    private void drawCars() {
        Subscriber<HashMap<String, Object>> subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                // no-op
            }

            @Override
            public void onError(Throwable e) {
                // no-op
            }

            @Override
            public void onNext(HashMap<String, Object> stringObjectHashMap) {
                carOverlayDelegate.drawCars(stringObjectHashMap);
            }
        };

        Subscription subscription = drawCarsData()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    public Observable<HashMap<String, Object>> drawCarsData() {
        // defer reads the cars field when subscribed, not when drawCarsData is called, so the map
        // set by the latest reply is the one drawn.
        return Observable.defer(() -> {
            try {
                return Observable.just(cars);
            } catch (Exception e) {
                Timber.w(e, "drawCarsData");
                return Observable.error(e);
            }
        });
    }

    /**
     * While the camera moves, the address area and marker switch to their loading states; the next
     * camera idle brings new results.
     */
    @Override
    public void onCameraMove() {
        super.onCameraMove();
        carOverlayDelegate.onCameraMove();
        showAddressLoading();
        showMinOrderTimeLoading();
    }

    /**
     * Signs in with the stored user and password plus the current time. On code "1" it stores the
     * user id, card type and card number, notifies the activity and creates a session; any other
     * code shows an error toast.
     */
    private void login() {
        final HashMap<String, Object> inputs = new HashMap<>();
        final HashMap<String, Object> outputs = new HashMap<>();

        final Subscriber<HashMap<String, Object>> loginSubscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                // Comparing from the constant means a reply with no code counts as a failure.
                if ("1".equals(outputs.get("code"))) {
                    final Long userId = Long.valueOf(outputs.get("UserId").toString());
                    final Long cardTypeId = Long.valueOf(outputs.get("CardTypeId").toString());
                    final String cardNumber = outputs.get("CardNumber").toString();

                    AppSettings.setUserId(userId);
                    AppSettings.setCardTypeId(cardTypeId);
                    AppSettings.setCardNumberString(cardNumber);
                    // The card number is stored both as text and as a number; Long.valueOf throws
                    // NumberFormatException if the text is not all digits.
                    AppSettings.setCardNumber(Long.valueOf(cardNumber));

                    loginComplete.onLoginComplete(AppSettings.getCurrentUserKey());

                    createSession();
                } else {
                    Toast.makeText(MapFragment.this.getActivity(), "Ошибка авторизации", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "LoginRequest onError");
            }

            @Override
            public void onNext(HashMap<String, Object> stringObjectHashMap) {
                outputs.clear();
                outputs.putAll(stringObjectHashMap);
            }
        };

        final Date date = new Date();
        final String format = "yyyy-MM-dd'T'HH:mm:ssZ";

        final SimpleDateFormat formatter = new SimpleDateFormat(format);
        final String currentDateTime = formatter.format(date);
        final StringBuffer stringBuffer = new StringBuffer(currentDateTime);

        // The Z pattern gives a zone such as "+0300"; inserting a colon two characters from the
        // end turns it into "+03:00".
        final int locTimeColon = currentDateTime.length() - 2;
        stringBuffer.insert(locTimeColon, ":");

        inputs.clear();
        inputs.put("User", AppSettings.getUser());
        inputs.put("Password", AppSettings.getPassword());
        inputs.put("CurrentTime", stringBuffer.toString());

        Subscription subscription = new LoginRequest(inputs).getLoginData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loginSubscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Timer tick: requests a pickup time at the camera target for each preview entry (the
     * all-tariffs entry is skipped inside), then cars for the selected tariff at the map center.
     */
    private void refreshTransportInfoOnTimer() {
        if (tariffsPreview != null && currentAddress != null) {
            for (Tariff tariff : tariffsPreview) {
                LatLng location = mapController.getCameraPosition().target;

                getPickUpTimeForAddressAndTariff(location, tariff.getId());
            }
        }

        if (selectedTariffId != null) {
            getCarsForSelectedTariff(getMapCenter(), selectedTariffId);
        }
    }

    /**
     * Opens a session for the stored user and saves its id. A reply code of "7" leads to SMS
     * confirmation when the stored flag says it is not yet confirmed; any other code loads
     * history, tariffs and the addresses at the map center.
     */
    private void createSession() {
        final HashMap<String, Object> inputs = new HashMap<>();
        final HashMap<String, Object> outputs = new HashMap<>();

        final Subscriber<HashMap<String, Object>> sessionSubscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onCompleted() {
                AppSettings.setSessionId(Long.valueOf(outputs.get("SessionId").toString()));

                // errorCode holds the reply's code.
                errorCode = String.valueOf(outputs.get("code"));
                if (errorCode.equals("7")) {
                    if (!appSettings.getSMSConfirmed()) {
                        Intent intent = new Intent(getActivity(), SMSConfirmationActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_REG);
                    }
                } else {
                    getHistory();
                    getTariffs();

                    final LatLng coordinates = getMapCenter();
                    // getNearAddressesRequest returns false when a lookup for this same point was
                    // already started, which the log records.
                    final boolean started = getNearAddressesRequest(coordinates);
                    Timber.d("GetNearAddressesRequest createSession %s %s", coordinates, started);
                }
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "CreateSessionRequest onError");
            }

            @Override
            public void onNext(HashMap<String, Object> stringObjectHashMap) {
                outputs.clear();
                outputs.putAll(stringObjectHashMap);
            }
        };

        inputs.clear();
        inputs.put("UserId", AppSettings.getUserId());

        Subscription subscription = new CreateSessionRequest(inputs).CreateSessionData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sessionSubscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Restarts the refresh: a running timer is cancelled, so one timer runs at a time, and the new
     * one first fires after 10 seconds and then every 10 seconds.
     */
    private void scheduleMapObjectsSync() {
        Timber.d("EVENTS_DEBUG scheduleMapObjectsSync");

        // A camera or tariff change delivered after onPause starts no timer: onPause, which
        // cancels it, has run, and nothing would cancel this one.
        if (!isResumed()) {
            return;
        }

        if (mapObjectsSyncTimer != null) {
            mapObjectsSyncTimer.cancel();
        }

        mapObjectsSyncTimer = new Timer();

        final long delay = TRANSPORT_INFO_REFRESH_PERIOD;

        mapObjectsSyncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread; posting moves the refresh to the
                // handler's thread, where views can be touched.
                handler.post(() -> refreshTransportInfoOnTimer());
            }
        }, delay * 1000, delay * 1000);
    }

    /**
     * Requests up to 10 cars of the given tariff around the location; completion hands the result
     * to drawCars, and errors are only logged.
     */
    private void getCarsForSelectedTariff(LatLng location, String selectedTariffId) {
        Timber.d("EVENTS_DEBUG getCarsForSelectedTariff %s", selectedTariffId);

        final Subscriber<HashMap<String, Object>> subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                drawCars();
            }

            @Override
            public void onError(Throwable e) {
                Timber.w(e, "GetNearestTransport onError");
            }

            @Override
            public void onNext(HashMap<String, Object> stringObjectHashMap) {
                cars.remove("code");
                // The reply replaces the whole cars map, so cars from an earlier tariff or place
                // are not kept.
                cars = stringObjectHashMap;
            }
        };

        HashMap<String, Object> inputs = new HashMap<>();
        inputs.put("UserId", AppSettings.getUserId());
        inputs.put("Lat", String.valueOf(location.latitude));
        inputs.put("Lon", String.valueOf(location.longitude));
        inputs.put("TariffId", selectedTariffId);
        inputs.put("MaxCars", 10);

        // cancel previous request
        if (nearestTransportSubscription != null) {
            nearestTransportSubscription.unsubscribe();
        }

        nearestTransportSubscription = new GetNearestTransportRequest(inputs).GetNearestTransportData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(nearestTransportSubscription);
    }

    /**
     * Returns null for an empty preview; otherwise the id at the selected tab position.
     */
    private String getTariffIdBySelectedTab() {
        if (tariffsPreview.isEmpty()) {
            return null;
        }
        int pos = tlTariffs.getSelectedTabPosition();
        return tariffsPreview.get(pos).getId();
    }

    /**
     * Returns the smallest jam-adjusted minutes over the TransportInfo values of the reply,
     * ignoring other entries. Values 7 and 3 give 3, and a null or car-less reply gives
     * Integer.MAX_VALUE, which the tabs and marker show as "-".
     */
    int getMinimalOrderTime(final HashMap<String, Object> payload) {
        int min = Integer.MAX_VALUE;

        if (payload == null) {
            return min;
        }

        for (Map.Entry<String, Object> entry : payload.entrySet()) {
            if (entry.getValue() instanceof TransportInfo) {
                final TransportInfo info = (TransportInfo) entry.getValue();

                if (info.getMinutesJamsTime() < min) {
                    min = info.getMinutesJamsTime();
                }
            }
        }

        //если пришло меньше минуты, показываем, как 1 минуту)
        return min == 0 ? 1 : min;
    }

    /**
     * Requests the single nearest car of one tariff at the given point, returning early for a null
     * id or the all-tariffs id. The reply's minimum time is stored on the matching entries of both
     * lists; for the selected tariff it also updates the marker and the quick order button, and
     * every reply rebinds the tab labels.
     */
    private void getPickUpTimeForAddressAndTariff(LatLng coordinates, final String tariffId) {
        if (tariffId == null || ALL_TARIFFS_ID.equals(tariffId)) {
            return;
        }
        Timber.d("EVENTS_DEBUG getPickUpTimeForAddressAndTariff %s %s", currentAddress.getStreetObjId(), tariffId);

        final Subscriber<HashMap<String, Object>> timeSubscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                // no-op
            }

            @Override
            public void onError(Throwable e) {
                Timber.w(e, "GetNearTransport onError");
            }

            @Override
            public void onNext(HashMap<String, Object> stringObjectHashMap) {
                // The reply's code is removed so only transport entries are left for the minimum.
                stringObjectHashMap.remove("code");

                final int min = getMinimalOrderTime(stringObjectHashMap);

                // all received pick up times are saved
                for (final Tariff tariff: tariffs) {
                    if (tariffId.equals(tariff.getId())) {
                        tariff.setMinOrderTime(min);
                    }
                }

                // used to check to show Quick Order button
                for (final Tariff tariff: tariffsPreview) {
                    if (tariffId.equals(tariff.getId())) {
                        tariff.setMinOrderTime(min);
                    }
                }

                if (tariffId.equals(selectedTariffId)) {
                    showMinOrderTime(min);

                    final int selectedTabPosition = tlTariffs.getSelectedTabPosition();
                    if (selectedTabPosition != -1) {
                        final Tariff selectedTariff = tariffsPreview.get(selectedTabPosition);
                        updateQuickOrderVisibility(selectedTariff);
                    }
                }

                refreshTariffTabLayout();
            }
        };

        final HashMap<String, Object> inputs = new HashMap<>();

        inputs.clear();
        inputs.put("UserId", AppSettings.getUserId());
        inputs.put("Lat", String.valueOf(coordinates.latitude));
        inputs.put("Long", String.valueOf(coordinates.longitude));
        inputs.put("MaxCars", 1);
        inputs.put("TariffId", tariffId);

        Subscription pickUpTimeSubscription = new GetNearTransportRequest(inputs).GetNearTransportData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(timeSubscriber);

        compositeSubscription.add(pickUpTimeSubscription);
    }

    /**
     * MAX_VALUE shows "-" and hides the minutes label; any other value shows the number with the
     * label, and the marker switches to its timed image.
     */
    private void showMinOrderTime(int actualMinTime) {
        boolean isMinTimeUnknown = Integer.MAX_VALUE == actualMinTime;
        tvMarkerTime.setText(isMinTimeUnknown ? "-" : String.valueOf(actualMinTime));
        tvMarkerTimeLabel.setVisibility(isMinTimeUnknown ? View.INVISIBLE : View.VISIBLE);

        vMarkerTime.setVisibility(View.VISIBLE);
        ivMarker.setImageResource(R.drawable.maplocation_new);
    }

    /**
     * The quick order button, present only when enabled in home settings, shows only when the
     * tariff has a stored time above 0 and a non-empty taxometer tariff id.
     */
    private void updateQuickOrderVisibility(Tariff tariff) {
        final View fab = getView() == null ? null : getView().findViewById(R.id.fabQuickOrder);
        if (fab != null) {
            fab.setVisibility(tariff.getMinOrderTime() > 0 && !TextUtils.isEmpty(tariff.getTaxometrTariffId()) ? View.VISIBLE : View.GONE);
        }
    }

    private void showMinOrderTimeLoading() {
        ivMarker.setImageResource(R.drawable.ic_marker_empty);
        vMarkerTime.setVisibility(View.GONE);
    }

    /**
     * Starts an address lookup for the point and returns true, or returns false when it equals the
     * last requested point. The point is recorded before the reply, so the same point is not
     * looked up again while it stays unchanged, even after a failed lookup.
     */
    private boolean getNearAddressesRequest(LatLng latLng) {
        if (latLng.equals(nearAddressesPoint)) {
            return false;
        }

        // reset just started loading addresses
        showAddressLoading();

        nearAddressesPoint = latLng;
        Timber.d("EVENTS_DEBUG getNearAddressesRequest %s", latLng);

        HashMap<String, Object> inputs = new HashMap<>();

        // onNext refills the shared list, sorted by ClientAddress's natural order; onCompleted
        // refreshes the spinner, selects the first entry and shows it as the current address.
        Subscriber<HashMap<String, Object>> subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                mySpinnerAdapter.notifyDataSetChanged();

                //sets default address to GPS location address
                spinner.setSelection(0);

                if (nearAddresses.size() > 0 ) {
                    currentAddress = nearAddresses.get(0);
                    showCurrentAddress(currentAddress);
                    showAddress();
                }
            }

            @Override
            public void onError(Throwable e) {
                Timber.w(e, "GetNearAddressesRequest");
            }

            @Override
            public void onNext(HashMap<String, Object> stringObjectHashMap) {
                // Clearing first means an empty reply leaves the spinner empty instead of showing
                // addresses from the old point.
                nearAddresses.clear();

                // Removing the code leaves only address entries, each cast to ClientAddress.
                stringObjectHashMap.remove("code");

                for (Map.Entry<String, Object> entry : stringObjectHashMap.entrySet()) {
                    nearAddresses.add((ClientAddress) entry.getValue());
                }

                Collections.sort(nearAddresses);
            }
        };

        inputs.clear();
        inputs.put("UserId", AppSettings.getUserId());

        inputs.put("Lat", String.valueOf(latLng.latitude));
        inputs.put("Lon", String.valueOf(latLng.longitude));

        // cancel prev request and start new one
        if (nearestAddressesSubscription != null) {
            nearestAddressesSubscription.unsubscribe();
        }

        nearestAddressesSubscription = new GetNearAddressesRequest(inputs).GetNearAddressesData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(nearestAddressesSubscription);

        return true;
    }

    /**
     * Builds, without showing, a dialog listing the orders whose statusCode is one of the listed
     * values. The values are compared with String.equals, so only string codes match, and each
     * item except the last gets a separator: 3 active orders get separators after the first and
     * second.
     */
    private AlertDialog showCurrentOrders(List<Map> payload) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_current_orders, null);
        final AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);

        final TextView tvDialogClose = (TextView) view.findViewById(R.id.tvDialogClose);
        final ImageView ivDialogClose = (ImageView) view.findViewById(R.id.iv_close);

        final LinearLayout llDialogOrders = (LinearLayout) view.findViewById(R.id.llDialogOrders);

        List<Map> activeOrders = Stream.of(payload)
                .filter(map -> map.containsKey("statusCode") && (map.get("statusCode").equals("2")
                        || map.get("statusCode").equals("3")
                        || map.get("statusCode").equals("4")
                        || map.get("statusCode").equals("8")
                        || map.get("statusCode").equals("9")
                        || map.get("statusCode").equals("11")
                        || map.get("statusCode").equals("12")
                        || map.get("statusCode").equals("18")))
                .toList();

        alertDialogBuilder.setCancelable(true);
        // The dialog is created before the items so each item's details button can dismiss it.
        final AlertDialog dialog = alertDialogBuilder.create();

        for (int i = 0; i < activeOrders.size(); i++) {
            final boolean hasNextActiveOrder = i < activeOrders.size() - 1;
            final Map order = activeOrders.get(i);
            llDialogOrders.addView(setUpOrderItem(dialog, order, inflater, hasNextActiveOrder));
        }

        tvDialogClose.setOnClickListener(v -> dialog.dismiss());
        ivDialogClose.setOnClickListener(v -> dialog.dismiss());

        return dialog;
    }

    private boolean hasNextActiveOrder(List<Map> payload, int currentPosition) {
        try {
            for (int i = currentPosition + 1; i < payload.size(); i++) {
                final Map item = payload.get(i);
                if (item.get("statusCode").toString().equals("2")
                        || item.get("statusCode").toString().equals("3")
                        || item.get("statusCode").toString().equals("4")
                        || item.get("statusCode").toString().equals("9")) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Ends pending requests, retry timers and the subject observers so no callback reaches
        // this fragment after it is destroyed.
        compositeSubscription.unsubscribe();

        super.onDestroy();
    }

    /**
     * Inflates one order row: a status label and color from DetailedHistoryActivity, the order
     * number under it, and one line per address, using the first-address layout for index 0 and
     * the other layout for the rest. The details button closes the dialog and opens the order.
     */
    private View setUpOrderItem(AlertDialog dialog, Map item, LayoutInflater inflater, boolean hasNextActiveOrder) {
        final View orderItemView = inflater.inflate(R.layout.dialog_orders_item2, null);
        final LinearLayout llMain = (LinearLayout) orderItemView.findViewById(R.id.llMain);
        final TextView tvDialogStatus = (TextView) orderItemView.findViewById(R.id.tvDialogStatus);
        final View btnDetails = orderItemView.findViewById(R.id.btnDetails);

        btnDetails.setOnClickListener(v -> {
            dialog.dismiss();
            ActiveSeancesFragment.openActiveOrder(getActivity(), item);
        });

        final View vSeparator = orderItemView.findViewById(R.id.vSeparator);
        vSeparator.setVisibility(hasNextActiveOrder ? View.VISIBLE : View.GONE);

        final String number = item.containsKey("number") ? item.get("number").toString() : "";

        // Stays null when the order has no DistributeNow key, and is passed on as null in that
        // case.
        Boolean distributionNow = null;

        if (item.containsKey("DistributeNow")) {
            String value = item.get("DistributeNow").toString();

            // Boolean.valueOf accepts "true" in any case, and "1" is accepted as well; "0" or any
            // other text gives false.
            distributionNow = Boolean.valueOf(value) || "1".equals(value);
        }

        String status = item.get("statusCode").toString();
        final String statusLabel = DetailedHistoryActivity.getStatus(status, distributionNow);
        final int statusColor = DetailedHistoryActivity.getStatusColorCode(status, distributionNow);

        // trim drops the trailing line break when the number is empty, so the label stands alone.
        tvDialogStatus.setText(String.format("%s\n%s", statusLabel, number).trim());
        tvDialogStatus.setTextColor(getResources().getColor(statusColor));

        if (item.containsKey("addresses")) {
            final List<ClientAddress> addresses = (List<ClientAddress>) item.get("addresses");
            if (!addresses.isEmpty()) {
                for (int i = 0; i < addresses.size(); i++) {
                    final View addressView = inflater.inflate(i == 0 ? R.layout.dialog_item : R.layout.dialog_item2, null);
                    final ClientAddress address = addresses.get(i);
                    final TextView tvStreet = (TextView) addressView.findViewById(i == 0 ? R.id.tvStreet : R.id.tvStreet1);

                    String streetLabel = "";

                    if (!address.getStreetName().isEmpty()) {
                        streetLabel += address.getStreetName();
                    }

                    if (!address.getHomeNum().isEmpty()) {
                        streetLabel += " " + address.getHomeNum();
                    }

                    tvStreet.setText(streetLabel);

                    llMain.addView(addressView);
                }
            }
        }

        return orderItemView;
    }

    /**
     * Requests the client's orders in progress. On code "1" with a non-empty history it sets
     * hasActiveOrder and shows the current orders dialog if any order has a listed status; a reply
     * without a code, including one with no emission, shows an error toast.
     */
    private void getHistory() {
        HashMap<String, Object> inputs = new HashMap<>();
        HashMap<String, Object> outputs = new HashMap<>();

        Subscriber<HashMap<String, Object>> subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                if (outputs.containsKey("code")) {

                    if (outputs.get("code").toString().equals("1")) {
                        if (outputs.containsKey("ClientHistory")) {
                            final List<Map> payload = (ArrayList<Map>) outputs.get("ClientHistory");
                            if (!payload.isEmpty()) {
                                // Reset before scanning, so the flag reflects only the current
                                // reply.
                                hasActiveOrder = false;
                                for (Map item : payload) {
                                    if (item.containsKey("statusCode") && (item.get("statusCode").equals("2")
                                            || item.get("statusCode").equals("3")
                                            || item.get("statusCode").equals("4")
                                            || item.get("statusCode").equals("8")
                                            || item.get("statusCode").equals("9")
                                            || item.get("statusCode").equals("11")
                                            || item.get("statusCode").equals("12")
                                            || item.get("statusCode").equals("18"))) {
                                        hasActiveOrder = true;
                                    }
                                }
                                if (hasActiveOrder) {
                                    showCurrentOrders(payload).show();
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(MapFragment.this.getActivity(), "Ошибка.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                Timber.w(e, "GetClientHistoryRequest");
            }

            @Override
            public void onNext(HashMap<String, Object> stringObjectHashMap) {
                outputs.clear();
                outputs.putAll(stringObjectHashMap);
            }
        };

        inputs.clear();
        inputs.put("UserId", AppSettings.getUserId());
        inputs.put("CardNumber", AppSettings.getCardNumber());
        inputs.put("OrderProgress", "1");

        Subscription subscription = new GetClientHistoryRequest(inputs).GetClientHistoryData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    @Override
    public void onPause() {
        // no updates when the fragment is invisible to user
        if (mapObjectsSyncTimer != null) {
            mapObjectsSyncTimer.cancel();
        }

        // onResume does not restart the timer; the next camera idle or tariff change does, through
        // scheduleMapObjectsSync.
        super.onPause();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The base class's setup runs first, then the map goes to the car overlay.
        super.onMapReady(googleMap);
        carOverlayDelegate.setMapController(googleMap);

        final LatLng coordinates = getMapCenter();

        float[] distance = new float[1];
        // distanceBetween writes the distance in meters into distance[0]; a center within 10 m of
        // DEFAULT_LOCATION counts as still at the default.
        Location.distanceBetween(coordinates.latitude, coordinates.longitude, AbstractMapFragment.DEFAULT_LOCATION.latitude, DEFAULT_LOCATION.longitude, distance);
        boolean nearDefault = distance[0] < 10;

        // A lookup starts only with a stored user and session and a center away from the default
        // location; otherwise camera idle or onMyLocationAvailable supply the point later.
        if (AppSettings.getUserId() != 0 && AppSettings.getSessionId() != 0 && !nearDefault) {
            boolean started = getNearAddressesRequest(coordinates);
            Timber.d("GetNearAddressesRequest onMapReady %s %s", coordinates, started);
        }
    }

    @Override
    public void onCameraIdle() {
        final LatLng coordinates = getMapCenter();

        if (AppSettings.getUserId() != 0 && AppSettings.getSessionId() != 0) {
            cameraIdleSubject.onNext(coordinates);
        }

        appSettings.setLocation(coordinates);
    }

    @Override
    protected void onMyLocationAvailable(LatLng coordinates) {
        if (AppSettings.getUserId() != 0 && AppSettings.getSessionId() != 0) {
            boolean started = getNearAddressesRequest(coordinates);
            Timber.d("GetNearAddressesRequest onMyLocationAvailable %s %s", coordinates, started);
        }
    }

    /**
     * debounce passes only the last point of a burst of idles less than 500 ms apart; debounce
     * delivers on a computation thread, hence observeOn the main thread before views are touched.
     */
    private Subscription observeCameraIdle() {
        return cameraIdleSubject
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(coordinates -> {
                    boolean started = getNearAddressesRequest(coordinates);
                    Timber.d("GetNearAddressesRequest onCameraIdle %s %s", coordinates, started);
                }, throwable -> {
                    Timber.w(throwable, "observeCameraIdle");
                });
    }

    /**
     * combineLatest waits until both a camera point and a preview have arrived, then emits on
     * every new value from either. Each emission requests pickup times for all preview entries, so
     * a preview of 3 tariffs plus the all entry makes 3 requests per emission.
     */
    private Subscription observeCurrentAddressAndTariffs() {
        return Observable.combineLatest(cameraIdleSubject, tariffsPreviewSubject, Pair::create)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    final List<Tariff> tariffs = pair.second;

                    if (tariffs != null) {
                        for (Tariff tariff: tariffs) {
                            getPickUpTimeForAddressAndTariff(pair.first, tariff.getId());
                        }
                    }
                }, throwable -> {
                    Timber.w(throwable, "observeCurrentAddressAndTariffs");
                });
    }

    private Subscription observeCameraIdleAndSelectedTariff() {
        // The tariff id is debounced by 500 ms, so a quick run of tab changes sends only the last
        // id; distinctUntilChanged then drops a pair equal to the previous one, avoiding repeated
        // requests for the same point and tariff.
        return Observable.combineLatest(cameraIdleSubject, tariffSelectedSubject
                .debounce(500, TimeUnit.MILLISECONDS), Pair::create)
                .distinctUntilChanged(Pair::equals)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    final String tariffId = pair.second;
                    final LatLng location = pair.first;

                    getCarsForSelectedTariff(location, tariffId);

                    Stream.of(tariffsPreview)
                            .filter(tariff -> tariffId.equals(tariff.getId()))
                            .findFirst()
                            .executeIfPresent(tariff -> {
                                // getMinimalOrderTime never returns 0, so a stored 0 was not set
                                // by a pickup reply; only then is a pickup time requested here.
                                if (tariff.getMinOrderTime() == 0) {
                                    getPickUpTimeForAddressAndTariff(location, tariffId);
                                }
                            });

                    // compute min pick up time and show car overlays with 10 sec period
                    scheduleMapObjectsSync();
                }, throwable -> {
                    Timber.w(throwable, "observeCameraIdleAndSelectedTariff");
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 3 is the favorite address picker; a returned address opens order settings with it
        // and the selected tariff.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                final ClientAddress address = (ClientAddress) data.getSerializableExtra("ClientAddress");
                if (address != null) {
                    openOrderSettings(address, getSelectedTariff());
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
