/*
 * Drives the payment methods list of the main screen against the test server. Cards are bound on
 * the server directly or through the bank page, then the list's rows are read as text and tapped
 * through their action menus and confirmation dialogs. setUp signs in, turns off the payment hint,
 * grants location permissions and opens the main screen, and each test then opens the cards list
 * from the navigation drawer. Server state is checked by requesting the bindings again, and local
 * defaults through AppSettings. Rows are found by the text of one of their views rather than by
 * position.
 */
package ru.ixsalia.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.MainActivity;
import ru.ixsalia.activities.cards.PaymentWebActivity;
import ru.ixsalia.commands.cards.BindCardRequest;
import ru.ixsalia.commands.cards.GetCardBindingsRequest;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.BankPageSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

// A tall screen, so that the list lays out all its rows.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class CardsFragmentTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Rule
    public final Screens screens = new Screens();

    private MainActivity activity;
    private RecyclerView rvCards;

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
        // The payment hints were seen: the main screen starts nothing of its own.
        AppSettings.setShowQrPaymentHint(RuntimeEnvironment.getApplication(), false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = screens.open(MainActivity.class, null);
        // Runs the work the activity posted while starting before any test reaches into its views.
        ShadowLooper.idleMainLooper();
    }

    private void openFromDrawer(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }

    private void openCards() {
        openFromDrawer(R.id.nav_payment);
        rvCards = activity.findViewById(R.id.rvCards);
        // The list counts as loaded only once it has an adapter and is visible. Rows read before
        // then could be missing.
        AppTestSupport.waitFor(() -> rvCards.getAdapter() != null && rvCards.getVisibility() == View.VISIBLE);
    }

    /** The texts of the list's rows, one line each. */
    private String shownRows() {
        StringBuilder rows = new StringBuilder();
        // Only laid-out children are walked, which is why the class asks for a tall screen: rows
        // off screen would not appear here.
        for (int i = 0; i < rvCards.getChildCount(); i++) {
            appendTexts(rvCards.getChildAt(i), rows);
            rows.append('\n');
        }
        return rows.toString();
    }

    private static void appendTexts(View view, StringBuilder texts) {
        // Hidden text views are skipped so that the string reflects what is shown. Views that are
        // neither text views nor groups add nothing.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The row whose text view with this id shows this text. */
    private View row(int textId, String text) {
        for (int i = 0; i < rvCards.getChildCount(); i++) {
            TextView textView = rvCards.getChildAt(i).findViewById(textId);
            if (textView != null && text.contentEquals(textView.getText())) {
                return rvCards.getChildAt(i);
            }
        }
        // The failure message includes every shown row, to show what was on screen instead.
        throw new AssertionError("no row shows " + text + " in\n" + shownRows());
    }

    private List<BoundedBankCard> serverBindings() {
        // Reads the bindings from the server, not from the list, so tests can compare the screen
        // against the server's state.
        return AppTestSupport.await(new GetCardBindingsRequest(AppSettings.getUserId()).getCardBindingsData()).getCards();
    }

    /** Binds two cards on the server, as the bank page does, and returns the server's bindings. */
    private List<BoundedBankCard> bindTwoCards() {
        for (int i = 0; i < 2; i++) {
            // Each pass starts a binding operation and then calls makeBinding on the latest
            // operation id. Two passes give two bindings.
            AppTestSupport.await(new BindCardRequest(AppSettings.getUserId(), "ru",
                    PaymentWebActivity.SUCCESS_URL, PaymentWebActivity.FAILURE_URL).getBindCardData());
            server.get().makeBinding(server.get().lastOperationId());
        }
        return serverBindings();
    }

    private void clickDialogButton(int button) {
        // Always targets the most recent dialog. The looper is idled so the click's effects land
        // before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsTheAccountsBoundCardsAndUnbindsOne() {
        List<BoundedBankCard> cards = bindTwoCards();

        openCards();

        String rows = shownRows();
        // The account's own card row is listed alongside the bound cards and is formatted with the
        // stored card number.
        assertTrue(rows, rows.contains(activity.getString(R.string.cards_screen_card_num, String.valueOf(AppSettings.getCardNumber()))));
        assertTrue(rows, rows.contains(cards.get(0).getCardLabel()) && rows.contains(cards.get(1).getCardLabel()));

        row(R.id.tvCardLabel, cards.get(0).getCardLabel()).findViewById(R.id.ivActions).performClick();
        ShadowLooper.idleMainLooper();
        // The card's menu: make default, unbind.
        ((ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        // Confirms the unbind in the dialog that the menu choice opens.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waits until the first card's label is gone and the list is visible again.
        AppTestSupport.waitFor(() -> !shownRows().contains(cards.get(0).getCardLabel()) && rvCards.getVisibility() == View.VISIBLE);

        // Only the second card remains bound on the server, and it is still listed.
        assertEquals(List.of(cards.get(1)), serverBindings());
        assertTrue(shownRows().contains(cards.get(1).getCardLabel()));
    }

    @Test
    public void aTapOnTheOnlineRowKeepsTheSecondCardMadeDefault() {
        List<BoundedBankCard> cards = bindTwoCards();
        openCards();

        // The second card, not the first, is made default, so the assertion can tell this choice
        // apart from any other card.
        row(R.id.tvCardLabel, cards.get(1).getCardLabel()).findViewById(R.id.ivActions).performClick();
        ShadowLooper.idleMainLooper();
        ((ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Tapping the online payment row afterwards must keep the chosen card as the default.
        row(R.id.tvPaymentType, activity.getString(R.string.cards_screen_payment_type_card_online)).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(cards.get(1).getBindingId(), AppSettings.getDefaultPaymentCardId());
    }

    @Test
    public void bindingACardOpensTheBankPageAndShowsTheCardTheBankBound() {
        openCards();

        // The bank cards section's action starts a binding and opens the bank page.
        row(R.id.tvSectionName, activity.getString(R.string.cards_screen_section_bank_cards)).findViewById(R.id.tvAction).performClick();
        BankPageSupport.awaitBankPage(activity);
        // The operation the screen just started on the server. The test completes it and returns
        // through the success address with an order id built from it; operation 12, for example,
        // gives orderId=bank-12.
        long operation = server.get().lastOperationId();
        server.get().makeBinding(operation);
        BankPageSupport.returnFromBankPage(activity, PaymentWebActivity.SUCCESS_URL + "?orderId=bank-" + operation);

        BoundedBankCard card = serverBindings().get(0);
        // After the return, a dialog offers the new card as default, and its message must name the
        // card's label.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.cards_screen_dialog_default_message_card, card.getCardLabel()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertTrue(shownRows().contains(card.getCardLabel()));
        assertEquals(PaymentType.CARD_ONLINE, AppSettings.getDefaultPaymentType());
        assertEquals(card.getBindingId(), AppSettings.getDefaultPaymentCardId());
        // Lets the list redraw with the new default before the selection marks are read.
        ShadowLooper.idleMainLooper();
        // The default is marked among the payment methods.
        View online = row(R.id.tvPaymentType, activity.getString(R.string.cards_screen_payment_type_card_online));
        assertEquals(View.VISIBLE, online.findViewById(R.id.ivSelected).getVisibility());
        View cash = row(R.id.tvPaymentType, activity.getString(R.string.cards_screen_payment_type_cash));
        assertEquals(View.GONE, cash.findViewById(R.id.ivSelected).getVisibility());
    }

    @Test
    public void anAgentSeesTheBonusCardOnly() {
        // Set before the list opens, so the list is built for an agent.
        AppSettings.setIsAgent(true);

        openCards();

        String rows = shownRows();
        assertTrue(rows, rows.contains(activity.getString(R.string.cards_screen_section_bonus_cards)));
        // For an agent, neither the deposit button, the bank cards section nor the priority
        // section may appear.
        assertFalse(rows, rows.contains(activity.getString(R.string.cards_screen_button_deposit)));
        assertFalse(rows, rows.contains(activity.getString(R.string.cards_screen_section_bank_cards)));
        assertFalse(rows, rows.contains(activity.getString(R.string.cards_screen_section_priority)));
    }

    @Test
    public void aDepositThePaymentBankConfirmsShowsSuccessAndTheProfileRefreshBringsItsBalance() {
        openCards();
        // The bonus cards section's action starts a deposit.
        row(R.id.tvSectionName, activity.getString(R.string.cards_screen_section_bonus_cards)).findViewById(R.id.tvAction).performClick();
        ShadowLooper.idleMainLooper();
        // No bound card: the deposit goes to a new card at once, so only the amount is asked.
        AlertDialog amount = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(amount).getView()).getChildAt(0)).setText("500");
        // Confirms the amount 500 typed into the dialog's first child view.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        BankPageSupport.awaitBankPage(activity);
        // The server marks the operation paid before the return through the success address.
        server.get().markPaid(server.get().lastOperationId());
        BankPageSupport.returnFromBankPage(activity, PaymentWebActivity.SUCCESS_URL);

        // Waits for a dialog other than the amount dialog; its message is the payment result.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != amount);
        assertEquals(activity.getString(R.string.order_details_screen_payment_successful),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The user pulls the profile to refresh it, then comes back to the payment methods.
        openFromDrawer(R.id.nav_profile);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe);
        // The listener is read from the layout's private field and invoked directly, as a pull
        // gesture would invoke it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        AppTestSupport.waitFor(() -> !swipe.isRefreshing());
        openCards();

        String rows = shownRows();
        // After the refresh the list shows the balance of 500 with the currency text, together
        // with the card's type.
        assertTrue(rows, rows.contains("500 " + activity.getString(R.string.common_rub)));
        assertTrue(rows, rows.contains(activity.getString(R.string.cards_screen_card_type, "Личная карта")));
    }
}
