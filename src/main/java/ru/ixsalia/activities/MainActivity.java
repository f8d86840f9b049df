package ru.ixsalia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import ru.ixsalia.ActivityUtils;
import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.onboarding.PaymentOnboardingActivity;
import ru.ixsalia.adapters.UsersAdapter;
import ru.ixsalia.cards.CardsFragment;
import ru.ixsalia.fragments.AboutAppFragment;
import ru.ixsalia.fragments.ActionsFragment;
import ru.ixsalia.fragments.HistoryFragment;
import ru.ixsalia.fragments.MapFragment;
import ru.ixsalia.fragments.RegisteredCorpFragment;
import ru.ixsalia.fragments.SettingsFragment;
import ru.ixsalia.fragments.TemplateFragment;
import ru.ixsalia.home.HomeSettingsFragment;
import ru.ixsalia.interfaces.LoginComplete;
import ru.ixsalia.structures.User;

/**
 * Main screen: MapFragment in content_frame under MapFragment.TAG, and a drawer with the other
 * screens, the client's name and the account chooser. Screens picked in the drawer replace the
 * map; the back key brings the map back.
 */
public class MainActivity extends BaseActivity implements LoginComplete {

    // MapFragment starts InputAddressActivity (1) and the quick order (4) on this activity.
    // Both end with RESULT_OK when the user asks for the order history.
    private static final int REQUEST_CODE_ORDER = 1;
    private static final int REQUEST_CODE_ADD_USER = 2;
    private static final int REQUEST_CODE_QUICK_ORDER = 4;

    private static final String ABOUT_APP_URL = "https://www.cab-operator.example";

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private TextView tvClientName;
    private Spinner spAccounts;
    private UsersAdapter usersAdapter;

    /**
     * The account the map has logged in with, as reported by onLoginComplete.
     */
    private String loggedInUserKey;

    /**
     * The mode is null for a push without an order screen; then the main screen opens alone.
     */
    public static Intent createIntent(Context context, CarActivityMode mode, String orderId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("CarActivityMode", mode);
        intent.putExtra("OrderId", orderId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbarMain);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this::onDrawerItemSelected);

        View header = navigationView.getHeaderView(0);
        tvClientName = header.findViewById(R.id.tvClientName);
        spAccounts = header.findViewById(R.id.spAccounts);
        usersAdapter = new UsersAdapter(this);
        spAccounts.setAdapter(usersAdapter);
        spAccounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The list always selects the current account itself, which changes nothing.
                User user = usersAdapter.getItem(position);
                if (!user.getKey().equals(AppSettings.getCurrentUserKey())) {
                    switchAccount(user.getKey());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        refreshAccounts();
        setClientName();

        if (savedInstanceState == null) {
            if (AppSettings.getShowQrPaymentHint(this)) {
                startActivity(new Intent(this, PaymentOnboardingActivity.class));
            }
            openMainScreen();
            showPush();
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * A notification opens this screen with its extras: the title and text, the order dialog, and
     * the car screen when the order is in one of its modes.
     */
    private void showPush() {
        Intent intent = getIntent();
        showPushContent();
        if (intent.getBooleanExtra("dialog", false)) {
            ActivityUtils.showDialogOnBroadcast(this, intent);
        }
        CarActivityMode mode = (CarActivityMode) intent.getSerializableExtra("CarActivityMode");
        if (mode != null) {
            startActivity(CarActivity.createIntent(this, mode, intent.getStringExtra("OrderId")));
        }
    }

    private boolean onDrawerItemSelected(MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        CharSequence title = item.getTitle();

        switch (item.getItemId()) {
            case R.id.nav_profile:
                openScreen(new SettingsFragment(), title);
                break;
            case R.id.nav_home_buttons:
                openScreen(new HomeSettingsFragment(), title);
                break;
            case R.id.nav_payment:
                openScreen(CardsFragment.create(), title);
                break;
            case R.id.nav_templates:
                Bundle templateArgs = new Bundle();
                templateArgs.putBoolean("FinishActivity", false);
                Fragment templateFragment = new TemplateFragment();
                templateFragment.setArguments(templateArgs);
                openScreen(templateFragment, title);
                break;
            case R.id.nav_history:
                openHistory();
                break;
            case R.id.nav_corp:
                openScreen(new RegisteredCorpFragment(), title);
                break;
            case R.id.nav_actions:
                openScreen(new ActionsFragment(), title);
                break;
            case R.id.nav_about:
                Bundle aboutArgs = new Bundle();
                aboutArgs.putString("url", ABOUT_APP_URL);
                Fragment aboutFragment = new AboutAppFragment();
                aboutFragment.setArguments(aboutArgs);
                openScreen(aboutFragment, title);
                break;
            case R.id.nav_add_account:
                startActivityForResult(new Intent(this, LoginActivity.class).putExtra("addUser", true),
                        REQUEST_CODE_ADD_USER);
                break;
            case R.id.nav_logout:
                ActivityUtils.logoutDialog(this);
                break;
        }
        return false;
    }

    private void openHistory() {
        openScreen(new HistoryFragment(), getString(R.string.home_settings_screen_button_history));
    }

    /**
     * Shows the screen in place of the map. Only the map stays below it, so back returns there.
     */
    private void openScreen(Fragment fragment, CharSequence title) {
        getStateAwareExecutor().execute(() -> {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            toolbar.setTitle(title);
        });
    }

    /**
     * Puts a new map in content_frame, alone. MapFragment logs in and loads the tariffs and the
     * history only when it is created, so the map is made anew each time it is shown.
     */
    public void openMainScreen() {
        getStateAwareExecutor().execute(() -> {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // replace removes the old map and anything else left in the frame.
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, new MapFragment(), MapFragment.TAG)
                    .commitAllowingStateLoss();
        });
    }

    public void onNewOrderPressed() {
        openMainScreen();
    }

    /**
     * Shows the current account's name in the drawer header.
     */
    public void setClientName() {
        tvClientName.setText(AppSettings.getOutClientName());
    }

    /**
     * Refreshes the account list. When the new account became the current one, the map logs in
     * with it.
     */
    public void accountAdded() {
        refreshAccounts();
        setClientName();
        if (loggedInUserKey != null && !loggedInUserKey.equals(AppSettings.getCurrentUserKey())) {
            getMapFragment().onAccountChanged();
        }
    }

    @Override
    public void onLoginComplete(String userKey) {
        loggedInUserKey = userKey;
        refreshAccounts();
        setClientName();
    }

    private void switchAccount(String userKey) {
        AppSettings.setCurrentUserKey(userKey);
        setClientName();
        drawerLayout.closeDrawer(GravityCompat.START);
        // The new map logs in with the account made current.
        openMainScreen();
    }

    private MapFragment getMapFragment() {
        return (MapFragment) getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);
    }

    private void refreshAccounts() {
        String currentUserKey = AppSettings.getCurrentUserKey();
        int selected = 0;

        usersAdapter.clear();
        for (String key : AppSettings.getListUserKey()) {
            if (key.equals(currentUserKey)) {
                selected = usersAdapter.getCount();
            }
            usersAdapter.add(new User(key,
                    AppSettings.getOutClientName(key),
                    AppSettings.getIsOrgClient(key),
                    AppSettings.getOrgName(key),
                    AppSettings.getIsAgent(key),
                    AppSettings.getPhone(key),
                    AppSettings.getUserBonus(key)));
        }
        spAccounts.setSelection(selected);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of the fragments' own requests reach them through super.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_ORDER:
            case REQUEST_CODE_QUICK_ORDER:
                openHistory();
                break;
            case REQUEST_CODE_ADD_USER:
                accountAdded();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (current != null && !MapFragment.TAG.equals(current.getTag())) {
            openMainScreen();
        } else {
            super.onBackPressed();
        }
    }
}
