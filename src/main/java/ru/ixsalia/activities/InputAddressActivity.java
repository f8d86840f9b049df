/*
 * Collects one address, from a street and house search, from five tab lists, or from the map
 * screen, and sends every choice through onArticleSelected. A picked or typed street is kept in
 * selectedStreet and its id drives the house suggestions; a house name counts as an address only
 * after GetHomeObjects gives its object id. onArticleSelected returns the address in edit mode,
 * chains a second instance for the destination after a pickup, or opens SetupOrderActivity, and
 * finishes this screen in each case. The house lookup lives in compositeSubscription, which
 * onDestroy unsubscribes.
 */
package ru.ixsalia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.Map;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.adapters.HomesAutoCompleteAdapter;
import ru.ixsalia.adapters.StreetsAutoCompleteAdapter;
import ru.ixsalia.commands.GetHomeObjectsRequest;
import ru.ixsalia.fragments.AddressesFragment;
import ru.ixsalia.fragments.FavoriteAddressesFragment;
import ru.ixsalia.fragments.HistoryAddressesFragment;
import ru.ixsalia.fragments.HistoryFragment;
import ru.ixsalia.fragments.MetroPointsFragment;
import ru.ixsalia.fragments.RailwayPointsFragment;
import ru.ixsalia.structures.ClientAddress;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Address input: a street and house search, the address lists as tabs, and a pick on the map. In
 * edit mode ("edit") the chosen address is the result; otherwise it continues the order from the
 * main map.
 */
public class InputAddressActivity extends BaseActivity implements AddressesFragment.OnItemListener,
        FavoriteAddressesFragment.OnItemListener, HistoryAddressesFragment.OnItemListener,
        MetroPointsFragment.OnItemListener, RailwayPointsFragment.OnItemListener {

    /**
     * The AddressType extra decides whether a picked address is the pickup, which leads to a
     * destination screen, or the destination, which opens the order.
     */
    public enum AddressType {FROM_ADDRESS, TO_ADDRESS}

    /**
     * Request code for MapAddressActivity; its result is used only with RESULT_OK and non-null
     * data.
     */
    private static final int REQUEST_CODE_MAP = 2;

    private AutoCompleteTextView etStreet;
    private AutoCompleteTextView etHouse;
    private StreetsAutoCompleteAdapter streetsAdapter;
    private HomesAutoCompleteAdapter homesAdapter;
    /**
     * The street the house field searches on; an empty one gives no house suggestions.
     */
    private ClientAddress selectedStreet = new ClientAddress();
    /**
     * Holds the house lookup so onDestroy can cancel it before a late reply reaches a finished
     * screen.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_address);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("AddressTitle");
        // A caller without "AddressTitle" gets an empty title instead of null.
        getSupportActionBar().setTitle(title == null ? "" : title);

        setupSearch();
        setupTabs();
        findViewById(R.id.btnMap).setOnClickListener(v -> openMap());
    }

    private void setupSearch() {
        etStreet = findViewById(R.id.etStreet);
        etHouse = findViewById(R.id.etHouse);
        streetsAdapter = new StreetsAutoCompleteAdapter(AppSettings.getUserId(), AppSettings.getSessionId(), this);
        homesAdapter = new HomesAutoCompleteAdapter(AppSettings.getUserId(), AppSettings.getSessionId(), this);
        // The house adapter needs a street id before its first filtering.
        homesAdapter.setStreetId("");
        etStreet.setAdapter(streetsAdapter);
        etHouse.setAdapter(homesAdapter);

        // An incoming address preselects its street so house suggestions work at once; one with an
        // empty street object id leaves the street unset.
        ClientAddress address = (ClientAddress) getIntent().getSerializableExtra("address");
        if (address != null && !address.getStreetObjId().isEmpty()) {
            // Passing false sets the text without running the filter, so the street dropdown does
            // not open.
            etStreet.setText(address.getStreetName(), false);
            selectStreet(address);
        }

        etStreet.setOnItemClickListener((parent, view, position, id) -> {
            ClientAddress street = streetsAdapter.getItem(position);
            // An item that already has a house object (an institution) is a whole address.
            if (!street.isEmptyHomeObjId()) {
                onArticleSelected(street);
                return;
            }
            // The filter would put the item's toString() into the field.
            etStreet.setText(street.getStreetName(), false);
            selectStreet(street);
            // The focus listener then calls updateStreet, which finds the name already equal to
            // selectedStreet and does no second lookup.
            etHouse.requestFocus();
        });
        etHouse.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Entering the house field re-checks the street text, so suggestions follow a
                // street typed without picking it.
                updateStreet();
            }
        });
        // A picked suggestion still goes through findHouse, as the suggestions carry names only.
        etHouse.setOnItemClickListener((parent, view, position, id) -> findHouse(homesAdapter.getItem(position)));
        etHouse.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The keyboard's Done key looks up the typed house, trimmed; for example " 12 " is
                // sent as "12".
                findHouse(etHouse.getText().toString().trim());
                return true;
            }
            return false;
        });
    }

    /**
     * A street typed in full, without picking it from the list, is looked up by name.
     */
    private void updateStreet() {
        String name = etStreet.getText().toString().trim();
        // The typed text is trimmed and compared ignoring case, so typing "lenina" after picking
        // "Lenina" keeps the picked street.
        if (!name.equalsIgnoreCase(selectedStreet.getStreetName())) {
            // Whatever the adapter returns for the name becomes the selected street.
            selectStreet(streetsAdapter.getItem(name));
        }
    }

    private void selectStreet(ClientAddress street) {
        selectedStreet = street;
        // Every street change passes here, so selectedStreet and the house adapter's street id
        // stay in step.
        homesAdapter.setStreetId(street.getStreetObjId());
    }

    /**
     * The house list gives names only; GetHomeObjects gives the house object id for the name.
     */
    private void findHouse(final String house) {
        // Refreshes the street first, so a street typed but never picked is used.
        updateStreet();
        // Kept in a final local so the reply builds its address with the street that was asked
        // about, even if the user changes the street meanwhile.
        final ClientAddress street = selectedStreet;
        // An unknown street and an empty house name both end here with the street-not-found
        // message, and no request is sent.
        if (street.getStreetObjId().isEmpty() || house.isEmpty()) {
            Toast.makeText(this, R.string.address_screen_street_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        HashMap<String, Object> inputs = new HashMap<>();
        inputs.put("UserId", AppSettings.getUserId());
        inputs.put("SessionId", AppSettings.getSessionId());
        inputs.put("PartialName", house);
        // The street id is sent as a number, so it must be numeric text; Long.valueOf throws
        // NumberFormatException otherwise.
        inputs.put("StreetObjectId", Long.valueOf(street.getStreetObjId()));

        compositeSubscription.add(new GetHomeObjectsRequest(inputs)
                .GetHomeObjectsData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HashMap<String, Object>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(InputAddressActivity.this, "error " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(HashMap<String, Object> data) {
                        // The reply mixes a "code" entry with the houses; once it is removed, each
                        // remaining key is taken as a house object id and each value as the house
                        // name.
                        data.remove("code");
                        for (Map.Entry<String, Object> me : data.entrySet()) {
                            // The first name equal to the typed one, ignoring case, wins; typed
                            // "12a" matches "12A". With no match the house-not-found message is
                            // shown.
                            if (house.equalsIgnoreCase(me.getValue().toString())) {
                                onArticleSelected(new ClientAddress(me.getKey(), street.getStreetObjId(),
                                        street.getStreetName(), me.getValue().toString()));
                                return;
                            }
                        }
                        Toast.makeText(InputAddressActivity.this, R.string.address_screen_house_not_found, Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    private void setupTabs() {
        Bundle nearArgs = new Bundle();
        // Coordinates go to the nearby tab only when the caller gave "Lat"; "Lon" is read
        // alongside it and defaults to 0.
        if (getIntent().hasExtra("Lat")) {
            nearArgs.putDouble("Lat", getIntent().getDoubleExtra("Lat", 0));
            nearArgs.putDouble("Lon", getIntent().getDoubleExtra("Lon", 0));
        }
        Fragment nearFragment = new AddressesFragment();
        nearFragment.setArguments(nearArgs);
        Fragment favoritesFragment = new FavoriteAddressesFragment();
        favoritesFragment.setArguments(new Bundle());

        ViewPager viewPager = findViewById(R.id.pager);
        // Reuses HistoryFragment's pager adapter; the tabs appear in the order of the addFragment
        // calls.
        HistoryFragment.ViewPagerAdapter adapter = new HistoryFragment.ViewPagerAdapter(getSupportFragmentManager());
        // Favourites must not be the first page: setMenuVisibility(true) on the first page comes
        // before its view exists.
        adapter.addFragment(nearFragment, getString(R.string.address_screen_tab_nearby));
        adapter.addFragment(favoritesFragment, getString(R.string.address_screen_tab_favorites));
        adapter.addFragment(new HistoryAddressesFragment(), getString(R.string.address_screen_tab_recent));
        adapter.addFragment(new MetroPointsFragment(), getString(R.string.address_screen_tab_metro));
        adapter.addFragment(new RailwayPointsFragment(), getString(R.string.address_screen_tab_railway));
        viewPager.setAdapter(adapter);
        // All pages are created at once, so no page becomes current before its view exists.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    private void openMap() {
        Intent intent = new Intent(this, MapAddressActivity.class);
        if (getIntent().hasExtra("Lat")) {
            intent.putExtra("LatLng", new LatLng(getIntent().getDoubleExtra("Lat", 0),
                    getIntent().getDoubleExtra("Lon", 0)));
        }
        // The tariff and title are passed on so the map screen continues the same order.
        intent.putExtra("TariffId", getIntent().getStringExtra("TariffId"));
        intent.putExtra("AddressTitle", getIntent().getStringExtra("AddressTitle"));
        startActivityForResult(intent, REQUEST_CODE_MAP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled map or a result without data leaves this screen open.
        if (requestCode == REQUEST_CODE_MAP && resultCode == RESULT_OK && data != null) {
            onArticleSelected((ClientAddress) data.getSerializableExtra("address"));
        }
    }

    @Override
    public void onArticleSelected(ClientAddress address) {
        AddressType addressType = (AddressType) getIntent().getSerializableExtra("AddressType");
        // Edit mode is checked first, so it wins over the address type.
        if (getIntent().getBooleanExtra("edit", false)) {
            setResult(RESULT_OK, new Intent().putExtra("address", address));
        } else if (addressType == AddressType.FROM_ADDRESS) {
            // The new pickup goes on to the destination step, as the map's "I'm here" button does.
            Intent intent = new Intent(this, InputAddressActivity.class);
            // The pickup rides along as "StartAddress" so the destination screen can hand it to
            // the order screen.
            intent.putExtra("StartAddress", address);
            intent.putExtra("TariffId", getIntent().getStringExtra("TariffId"));
            intent.putExtra("AddressTitle", getString(R.string.address_title_to));
            intent.putExtra("AddressType", AddressType.TO_ADDRESS);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, SetupOrderActivity.class);
            // Without "StartAddress" the order screen gets only the destination.
            if (getIntent().hasExtra("StartAddress")) {
                intent.putExtra("address", getIntent().getSerializableExtra("StartAddress"));
            }
            intent.putExtra("to_address", address);
            intent.putExtra("TariffId", getIntent().getStringExtra("TariffId"));
            // The order screen's result goes to the screen that started this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
        }
        // Every branch ends this screen, so back from the next screen does not return here.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending house lookup so its reply cannot call onArticleSelected after the
        // screen is gone.
        compositeSubscription.unsubscribe();
        super.onDestroy();
    }
}
