/*
 * Checks the corporate accounts reached from MainActivity's drawer. A corporate login is added and
 * made current, an organisation account is refused, and a login without a phone is held in a
 * dialog until ten digits are given. setUp signs in a personal account and opens the main screen.
 * logIn opens the accounts list and its login form and submits it; the tests then read AppSettings
 * and the rows, drawer header and profile views.
 */
package ru.ixsalia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.MainActivity;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.MainScreenSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

/** Corporate accounts of the stand-in server's data (stubs/data/clients.txt), added from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationCorpFragmentTest {

    /**
     * Stored key of the personal account: substring(1) drops the leading 8, so sign-in gets the
     * ten-digit phone, and the key the app keeps is 8 followed by those ten digits.
     */
    private static final String PERSONAL_KEY = "89001112233";

    @Rule
    public final StandInServer server = new StandInServer();

    @Rule
    public final Screens screens = new Screens();

    private MainActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), PERSONAL_KEY.substring(1));
        // Keeps the started main screen, which every helper and test reads from.
        activity = MainScreenSupport.startMainScreen(screens);
    }

    /**
     * Shows the list through the drawer each time, so its rows reflect the current settings.
     */
    private LinearLayout openCorporateAccounts() {
        MainScreenSupport.pickDrawerItem(activity, R.id.nav_corp);
        return activity.findViewById(R.id.llListCorp);
    }

    private void logIn(String login) {
        openCorporateAccounts();
        activity.findViewById(R.id.tvAddClient).performClick();
        // Lets the login form show before its fields are looked up.
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.etLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.etPassword)).setText("corp-2024");
        // The login runs asynchronously, so callers wait for a dialog or for the main screen
        // afterwards.
        activity.findViewById(R.id.btnLogin).performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void waitForMainScreen() {
        // The map is shown again once an added account or a closed dialog ends the flow, so it
        // serves as the signal to go on.
        AppTestSupport.waitFor(() -> MainScreenSupport.shownFragment(activity) instanceof MapFragment);
    }

    @Test
    public void aCorporateAccountIsAddedListedAndShownInTheProfile() {
        // A fresh personal account has no corporate rows.
        assertEquals(0, openCorporateAccounts().getChildCount());

        logIn("ivanov");
        waitForMainScreen();

        assertEquals("ivanov", AppSettings.getCurrentUserKey());
        // The personal key plus the new corporate one.
        assertEquals(2, AppSettings.getListUserKey().size());
        assertEquals("Пётр Иванов", text(activity.findViewById(R.id.nav_view), R.id.tvClientName));
        LinearLayout list = openCorporateAccounts();
        // Only the corporate account gets a row; the personal one is not listed.
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("ООО «Северный ветер»", text(row, R.id.tvCompany));
        assertEquals("Пётр Иванов", text(row, R.id.tvName));
        assertEquals("89005556677", text(row, R.id.tvPhone));

        MainScreenSupport.pickDrawerItem(activity, R.id.nav_profile);
        View profile = MainScreenSupport.shownFragment(activity).getView();
        // The company block shows for a corporate account, whereas the profile test of a personal
        // one expects it gone.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.vCompany).getVisibility());
        assertEquals("ООО «Северный ветер»", text(profile, R.id.tvCompany));
        assertEquals("Пётр Иванов", text(profile, R.id.etName));
    }

    @Test
    public void anOrganisationAccountIsRefused() {
        logIn("veter");
        // Refusal comes as an AlertDialog, which appears only after the reply, hence the wait.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.reg_copr_screen_account_type_not_allowed_message),
                text(dialog.getWindow().getDecorView(), android.R.id.message));

        // Refused: nothing is added and the personal account stays current.
        assertFalse(AppSettings.getListUserKey().contains("veter"));
        assertEquals(PERSONAL_KEY, AppSettings.getCurrentUserKey());
        // Closing the dialog returns to the map with still no corporate rows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMainScreen();
        assertEquals(0, openCorporateAccounts().getChildCount());
    }

    @Test
    public void aMissingPhoneIsAskedForUntilTenDigitsAreGiven() {
        logIn("sidorova");
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog asks for the phone the account lacks.
        EditText etPhone = dialog.findViewById(R.id.etPhone);

        // Six digits are rejected: the dialog stays open and a toast explains why.
        etPhone.setText("900777");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.reg_copr_screen_enter_phone_error), ShadowToast.getTextOfLatestToast());

        // Ten digits are accepted, and the phone is stored with an 8 in front, so this one becomes
        // 8 followed by these ten digits.
        etPhone.setText("9007778899");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMainScreen();
        assertFalse(dialog.isShowing());
        assertEquals("89007778899", AppSettings.getPhone("sidorova"));
    }
}
