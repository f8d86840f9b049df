/*
 * Runs the sign-in entry screen, which either forwards straight to MainActivity or shows
 * EnterPhoneFragment in content_frame2. It forwards only when stored credentials, a card type and
 * SMS confirmation are all present and the account is not temporary. An "addUser" intent extra
 * switches to add-user mode: the toolbar and up button stay visible, forwarding and the legacy
 * warning are skipped, and back leaves at once. Otherwise the toolbar shows only while the
 * fragment back stack is non-empty, kept in step by the back-stack listener. On the phone screen,
 * leaving needs a second back press within two seconds.
 */
package ru.ixsalia.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.fragments.EnterPhoneFragment;

public class LoginActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {
    private Toast exitToast;
    /**
     * Built during construction on the main thread, so the delayed reset of backPressedOnce runs
     * on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * True for two seconds after a first back press on the phone screen; while it is set, the next
     * press leaves.
     */
    private boolean backPressedOnce;
    private AppSettings appSettings;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        toolbar = findViewById(R.id.toolbarMain);

        setupToolBar();
        this.appSettings = new AppSettings(getApplicationContext());

        // Registered before the first shouldDisplayHomeAsUp call so that later pushes and pops
        // keep the toolbar in step.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        shouldDisplayHomeAsUp();

        AppSettings appSettings = new AppSettings(this);

        // Forwards only when every condition holds. The AppSettings getters are called statically
        // here, while SMS confirmation is read from the local instance.
        if (!isAddUserMode()
                && AppSettings.getUser() != null && !AppSettings.getUser().isEmpty()
                && AppSettings.getPassword() != null && !AppSettings.getPassword().isEmpty()
                && AppSettings.getCardTypeId() != 0 && appSettings.getSMSConfirmed()
                && !AppSettings.getIsTemp()) {
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            // Clearing the task leaves no login screen underneath, so back from MainActivity does
            // not return here.
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainActivityIntent);
        } else {
            EnterPhoneFragment enterPhoneFragment = EnterPhoneFragment.newInstance(isAddUserMode());

            // Uses replace without addToBackStack, so the phone screen sits at the root and does
            // not by itself make the up button appear.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame2, enterPhoneFragment)
                    .commit();

            if (!isAddUserMode()) {
                showLegacyUpdateWarning(appSettings);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void showLegacyUpdateWarning(AppSettings appSettings) {
        // The shown flag is saved before the dialog opens, so the warning appears at most once
        // even if the dialog is never confirmed.
        if (appSettings.hasLegacyApp() && !appSettings.getLegacyUpdateWarningShown()) {
            appSettings.setLegacyUpdateWarningShown();

            new AlertDialog.Builder(LoginActivity.this)
                    .setMessage("Спасибо за установку новой версии приложения! По" +
                            "жалуйста, авторизуйтесь заново.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }


    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeAsUp();
    }

    public void shouldDisplayHomeAsUp() {
        //Enable up button if there are entries in the back stack or a user is being added
        boolean canback = getSupportFragmentManager().getBackStackEntryCount() > 0 || isAddUserMode();
        // Example: an empty back stack outside add-user mode gives false, hiding both the up arrow
        // and the whole toolbar; one stacked fragment gives true.
        getSupportActionBar().setDisplayHomeAsUpEnabled(canback);
        toolbar.setVisibility(canback ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        //This method is called when the up button is pressed. Just pop the back stack.
        getSupportFragmentManager().popBackStack();
        return true;
    }

    private void setupToolBar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        // Only enables the home button; the up arrow itself is toggled by shouldDisplayHomeAsUp.
        getSupportActionBar().setHomeButtonEnabled(isAddUserMode());

        // Outside add-user mode the toolbar is hidden until a screen is stacked (shouldDisplayHomeAsUp).
        toolbar.setVisibility(isAddUserMode() ? View.VISIBLE : View.GONE);
    }

    private boolean isAddUserMode() {
        Intent intent = getIntent();
        // A missing extra defaults to false, which means the normal login flow.
        return intent.getBooleanExtra("addUser", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_call) {
            callPhone();
            return true;
        } else if (id == android.R.id.home) {
            // Calls the superclass directly, skipping the double-press check in this class's
            // onBackPressed.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void callPhone() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:+70000000000"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame2);
        // Because && binds tighter than ||, back leaves at once when the shown fragment is
        // something other than EnterPhoneFragment, when a first press is pending, or in add-user
        // mode. A null fragment on its own falls through to the toast branch.
        if (fragment != null && !(fragment instanceof EnterPhoneFragment) || backPressedOnce || isAddUserMode()) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;

            exitToast = Toast.makeText(this, R.string.common_exit_toast, Toast.LENGTH_SHORT);
            exitToast.show();

            // After 2 * 1000 ms the flag clears, so a second press later than two seconds shows
            // the toast again instead of leaving.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2 * 1000);
        }
    }

    @Override
    protected void onPause() {
        // Cancels a still-visible exit toast so it does not linger over whatever screen comes
        // next.
        if (exitToast != null) {
            exitToast.cancel();
        }

        super.onPause();
    }
}
