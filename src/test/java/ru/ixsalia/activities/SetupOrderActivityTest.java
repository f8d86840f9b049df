/*
 * Tests SetupOrderActivity, where an order's time, tariff, options, payment and comments are
 * chosen, priced and sent to the server. Most tests open it through openSetup with setupIntent,
 * which asks for FROM to TO in tariff 1, and wait until the price reads 150 ₽ and the create
 * button is usable. The helpers then tap children of the screen's expandable list using
 * SetupOrderActivity's group constants and let queued or delayed looper work run. They read the
 * result back from the server with GetOrderRequest or GetClientHistoryRequest. The setup field
 * holds the screen the test opened and every helper acts on it, so it must be assigned first.
 * Later tests cover a lost session, a refused phone, a refused order, a failed tariff request, a
 * screen destroyed while loading and a picked contact.
 */
package ru.ixsalia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.cards.PaymentWebActivity;
import ru.ixsalia.commands.GetClientHistoryRequest;
import ru.ixsalia.commands.GetNextOrderNumberRequest;
import ru.ixsalia.commands.GetOrderRequest;
import ru.ixsalia.dialogs.OrderCreatedDialog;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.structures.OrderTemplate;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.HistoryOrders;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

/** Placing an order on SetupOrderActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SetupOrderActivityTest {

    /**
     * FROM and TO carry ids as well as street and house; the map test checks that FROM's street
     * name reaches the order screen.
     */
    private static final ClientAddress FROM = new ClientAddress("1001", "101", "Садовая улица", "1");
    private static final ClientAddress TO = new ClientAddress("1008", "103", "Парковая улица", "7");

    @Rule
    public final StandInServer server = new StandInServer();
    @Rule
    public final Screens screens = new Screens();

    /**
     * Set by openSetup, by the first test's call with the map's intent, or directly by the tests
     * that must not wait for a price.
     */
    private SetupOrderActivity setup;

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
    }

    /** Opens the screen as the destination step does and waits for the price. */
    private void openSetup(Intent intent) {
        setup = screens.open(SetupOrderActivity.class, intent);
        // 150 ₽ is the price of tariff 1 for FROM to TO in these tests. The child seat option,
        // labelled 150 ₽, raises it to 300 ₽, and the tariff at list position 1 gives 250 ₽.
        waitForPrice("150 ₽");
    }

    private void openSetup() {
        openSetup(setupIntent());
    }

    /** The order screen from FROM to TO in tariff 1, as the map opens it. */
    private static Intent setupIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), SetupOrderActivity.class)
                .putExtra("address", FROM).putExtra("to_address", TO).putExtra("TariffId", "1");
    }

    private void waitForPrice(String price) {
        TextView tvOrderPrice = setup.findViewById(R.id.tvOrderPrice);
        View btnCreateOrder = setup.findViewById(R.id.btnCreateOrder);
        // The button is checked along with the text, so a test continues only once the screen
        // accepts a new order at that price.
        AppTestSupport.waitFor(() -> price.equals(tvOrderPrice.getText().toString())
                && btnCreateOrder.isEnabled() && btnCreateOrder.getVisibility() == View.VISIBLE);
    }

    private ExpandableListView list() {
        return setup.findViewById(R.id.elvSetup);
    }

    private Map<String, ?> child(int group, int child) {
        // The adapter's children are maps keyed by SetupOrderActivity.TEXT_KEY and ID_KEY, hence
        // the unchecked cast.
        return (Map<String, ?>) list().getExpandableListAdapter().getChild(group, child);
    }

    /** Taps choices in one of the groups (time, tariff, options, payment), one right after another. */
    private void clickChild(int group, int... children) {
        ExpandableListView list = list();
        // Expanding first gives the group's children flat list positions, because children of a
        // collapsed group have none to click.
        list.expandGroup(group);
        for (int child : children) {
            // The packed group and child position is turned into the flat position the list
            // clicks, with a null view and id 0.
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        }
        // The looper runs only after every tap, so several taps land before any of the work they
        // posted, as quick taps by a user would.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the price update that follows an option toggle run. */
    private void afterToggles() {
        // Moving the clock 1.5 seconds lets any delayed price update that a toggle scheduled fall
        // due and run.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    }

    private void createOrder() {
        setup.findViewById(R.id.btnCreateOrder).performClick();
        // Running the looper processes the work the create click posted.
        ShadowLooper.idleMainLooper();
    }

    private HashMap<String, Object> serverOrder(String orderId) {
        return AppTestSupport.await(new GetOrderRequest(AppTestSupport.params(
                "UserId", AppSettings.getUserId(), "OrderId", Long.valueOf(orderId))).GetOrderData());
    }

    @Test
    public void twoAddressOrderFromTheMapIsPricedPlacedAndSavedAsTemplate() {
        // MainActivity is opened with no intent, as a normal launch would be.
        MainActivity main = screens.open(MainActivity.class, null);
        TabLayout tabs = main.findViewById(R.id.tl_tariffs);
        View btnIAmHere = main.findViewById(R.id.btn_next);
        Spinner addresses = main.findViewById(R.id.spinner_nav);
        // The first tariff tab must be selected and the address spinner filled before the button
        // appears.
        AppTestSupport.waitFor(() -> tabs.getSelectedTabPosition() == 0 && addresses.getCount() > 0
                && btnIAmHere.getVisibility() == View.VISIBLE);
        btnIAmHere.performClick();
        InputAddressActivity destination = screens.open(InputAddressActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent);
        // Choosing TO directly skips the search UI and makes the destination screen start the
        // order screen.
        destination.onArticleSelected(TO);
        Intent order = shadowOf(destination).getNextStartedActivity();
        // The pickup comes from the main screen's address, and its street matches FROM.
        assertEquals("Садовая улица", ((ClientAddress) order.getSerializableExtra("address")).getStreetName());
        assertEquals("1", order.getStringExtra("TariffId"));
        openSetup(order);

        // Option 0 is the child seat; its 150 ₽ brings the price from 150 ₽ to 300 ₽.
        clickChild(SetupOrderActivity.OPTIONS_GROUP, 0);
        afterToggles();
        waitForPrice("300 ₽");
        // MIN_60 places the order for later, which is what makes the created dialog appear instead
        // of a search.
        clickChild(SetupOrderActivity.TIME_GROUP, SetupOrderActivity.MIN_60);
        ((Switch) setup.findViewById(R.id.cbSetupComment)).setChecked(true);
        ((EditText) setup.findViewById(R.id.etSetUpComment)).setText("Позвонить у подъезда");
        // The time choice and the comment leave the price at 300 ₽.
        waitForPrice("300 ₽");
        createOrder();

        // Placed for later, so it is not sent out at once: the created dialog shows.
        AppTestSupport.waitFor(() -> setup.getSupportFragmentManager().findFragmentByTag("dialog") instanceof OrderCreatedDialog);
        DialogFragment dialog = (DialogFragment) setup.getSupportFragmentManager().findFragmentByTag("dialog");
        // Tapping the template view in the created dialog saves the order as a template and closes
        // the screen.
        dialog.getDialog().findViewById(R.id.v_create_template).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(setup.isFinishing());
        List<String> templates = AppSettings.getListOrderId();
        assertEquals(1, templates.size());
        OrderTemplate template = AppSettings.getTemplate(templates.get(0));
        assertEquals(2, template.getPoints().size());
        assertEquals("1", template.getTariffId());
        // Options are stored by id, so option "1" maps to its label.
        assertEquals("Детское кресло", template.getAdditionalEquip().get("1"));

        // The template's key is also the order id on the server, so the placed order is read back
        // with it.
        HashMap<String, Object> placed = serverOrder(templates.get(0));
        assertEquals("300", placed.get("Cost"));
        // The server keeps the chosen option ids each followed by a semicolon, here the single id
        // 1.
        assertEquals("1;", placed.get("AdditionEquip"));
        assertEquals("Позвонить у подъезда", placed.get("Comment"));
        assertEquals(2, ((List<?>) placed.get("Addresses")).size());
    }

    @Test
    public void splitPaymentSendsBothSumsToTheServer() {
        openSetup();
        ExpandableListAdapter adapter = list().getExpandableListAdapter();
        // The payment list fills in asynchronously, and the split choice is its last child, with
        // ID MIX_PAY.
        AppTestSupport.waitFor(() -> "MIX_PAY".equals(child(SetupOrderActivity.PAYMENT_GROUP,
                adapter.getChildrenCount(SetupOrderActivity.PAYMENT_GROUP) - 1).get(SetupOrderActivity.ID_KEY)));

        clickChild(SetupOrderActivity.PAYMENT_GROUP, adapter.getChildrenCount(SetupOrderActivity.PAYMENT_GROUP) - 1);
        // The start is taken and the record cleared, so after createOrder the only recorded start
        // is the card payment.
        ShadowActivity.IntentForResult mixPay = shadowOf(setup).getNextStartedActivityForResult();
        shadowOf(setup).clearNextStartedActivities();
        MixPayActivity mix = screens.open(MixPayActivity.class, mixPay.intent);
        // Bonuses first, the rest by card.
        ((Spinner) mix.findViewById(R.id.spPrimaryType)).setSelection(1);
        ShadowLooper.idleMainLooper();
        ((Spinner) mix.findViewById(R.id.spSecondaryType)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // With bonuses first and card second, the base share field reads 30, which is the bonus
        // percentage the label shows.
        assertEquals("30", ((EditText) mix.findViewById(R.id.etMixPayBase)).getText().toString());
        mix.findViewById(R.id.fabApply).performClick();
        // The mix screen's result intent is handed back as the platform would return it after
        // fabApply.
        shadowOf(setup).receiveResult(mixPay.intent, Activity.RESULT_OK, shadowOf(mix).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The group view is built fresh from the adapter so its label reflects the chosen split.
        TextView payment = (TextView) adapter.getGroupView(SetupOrderActivity.PAYMENT_GROUP, false, null, list())
                .findViewById(R.id.tvSetupText);
        assertTrue(payment.getText().toString(), payment.getText().toString().startsWith("Смешанная оплата: Бонусы (30%)"));

        createOrder();

        // 70 % of 150 ₽ goes by card, so the card payment starts for that sum.
        AppTestSupport.waitFor(() -> shadowOf(setup).peekNextStartedActivity() != null);
        assertEquals(PaymentWebActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        HashMap<String, Object> history = AppTestSupport.await(new GetClientHistoryRequest(AppTestSupport.params(
                "UserId", AppSettings.getUserId(), "OrderProgress", "1")).GetClientHistoryData());
        // The history with OrderProgress 1 is expected to list the new order first.
        Map order = ((List<Map>) history.get("ClientHistory")).get(0);
        assertEquals("24", order.get("PayMethodId"));
        // 70 % of 150 ₽ is 105, which is the online sum sent for the card.
        assertEquals("105", order.get("OnlineMoney"));
    }

    // Rules the order screen rests on

    @Test
    public void optionLabelsKeepTheirPriceFormAfterATariffChange() {
        openSetup();
        // The label includes the option's price in parentheses.
        assertEquals("Детское кресло (150 ₽)", child(SetupOrderActivity.OPTIONS_GROUP, 0).get(SetupOrderActivity.TEXT_KEY));

        clickChild(SetupOrderActivity.TARIFF_GROUP, 1);
        // The tariff at position 1 prices the order at 250 ₽, while the option label keeps its
        // form.
        waitForPrice("250 ₽");

        assertEquals("Детское кресло (150 ₽)", child(SetupOrderActivity.OPTIONS_GROUP, 0).get(SetupOrderActivity.TEXT_KEY));
    }

    @Test
    public void quickTogglesOfOptionsArePricedWithTheLastOne() {
        openSetup();

        // Options 0 and 1 are tapped in one batch before any price work runs.
        clickChild(SetupOrderActivity.OPTIONS_GROUP, 0, 1);
        afterToggles();

        // 400 ₽ is the base 150 ₽ with both options on, the first of which adds 150 ₽, so the
        // price must not come from a request sent after only the first tap.
        waitForPrice("400 ₽");
    }

    @Test
    public void screenLoadsWhenTheSessionWasLost() {
        // The first tariffs of this login get "session not found"; a new session must bring them.
        server.get().forgetSessions();

        // openSetup's wait for 150 ₽ is the whole check: the screen must recover from the refused
        // session and price the order.
        openSetup();
    }

    @Test
    public void passengerPhoneTheServerRefusesShowsThePhoneMessage() {
        // Turning the switch on orders for another passenger, whose five-digit number the server
        // is expected to refuse.
        openSetup();
        ((Switch) setup.findViewById(R.id.cbSetupAnother)).setChecked(true);
        ((EditText) setup.findViewById(R.id.etSetUpPhone)).setText("12345");

        createOrder();

        // The refusal arrives as an AlertDialog whose message text is compared below.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Введите корректный номер телефона пассажира.", message.getText().toString());
    }

    @Test
    public void anOrderTheServerRefusesShowsTheErrorAndGivesTheButtonBack() {
        // signIn makes the second phone current, so the client's key is saved first and put back
        // before the screen opens.
        String client = AppSettings.getCurrentUserKey();
        AppTestSupport.signIn(server.get(), "9002223344");
        String other = AppSettings.getCurrentUserKey();
        AppSettings.setCurrentUserKey(client);
        openSetup();
        // Another client's order takes the number the order screen gets next (its first message the one between).
        AppSettings.setCurrentUserKey(other);
        // With N the number the server gives next, say 40, the other client's order takes 42, so
        // the client's order collides on that number and the server refuses it.
        long number = Long.parseLong(AppTestSupport.await(new GetNextOrderNumberRequest(AppTestSupport.params(
                "UserId", AppSettings.getUserId())).getNextOrderNumberData()).get("OrderNumber").toString());
        HistoryOrders.placeForLater("OrderNumber", number + 2);
        // Switching back makes createOrder go out as the client whose screen is open.
        AppSettings.setCurrentUserKey(client);

        createOrder();

        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Ошибка при создании заказа", title.getText().toString());
        // Waiting for 150 ₽ with an enabled, visible button checks that the screen gives the
        // button back after the refusal.
        waitForPrice("150 ₽");
    }

    @Test
    public void aFailedTariffRequestShowsAnError() {
        // The server loses the login and the app's re-login fails: the first request ends in an error.
        server.get().forgetLogins();
        // With the server forgetting logins and the stored password outdated, the first request
        // cannot log in again.
        AppSettings.setPassword("outdated");
        // The screen is assigned directly because no price ever arrives for openSetup to wait on.
        setup = screens.open(SetupOrderActivity.class, setupIntent());

        AppTestSupport.waitFor(() -> "Ошибка, попробуйте ещё раз.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aScreenClosedWhileItLoadsIsLeftAlone() throws InterruptedException {
        // setup runs create, start and resume, so the first requests go out before the screen is
        // destroyed.
        ActivityController<SetupOrderActivity> closed = Robolectric.buildActivity(SetupOrderActivity.class, setupIntent()).setup();
        closed.pause().stop().destroy();

        // The replies that would price the order come and go meanwhile.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // An empty price shows the replies set nothing on the destroyed screen.
        assertEquals("", ((TextView) closed.get().findViewById(R.id.tvOrderPrice)).getText().toString());
    }

    @Test
    public void aPickedContactsNumberIsTakenAndItsCursorClosed() {
        openSetup();
        // One row with only the phone number column, in the form a contacts picker might return.
        MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
        contact.addRow(new Object[] {"+7 (900) 765-43-21"});
        // The provider is registered under the authority used in the result URI below, so the
        // screen's query reaches it. It returns the same cursor for any query, so the test can see
        // whether the screen closed it.
        ShadowContentResolver.registerProviderInternal("ixsalia.test.contacts", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                return contact;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });

        setup.findViewById(R.id.iv_pick_contact).performClick();
        // The picker's result is delivered with a content URI under the test authority.
        shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://ixsalia.test.contacts/1")));

        // "+7 (900) 765-43-21" is stored as "+79007654321", with the spaces, parentheses and
        // dashes removed.
        assertEquals("+79007654321", ((EditText) setup.findViewById(R.id.etSetUpPhone)).getText().toString());
        assertTrue(contact.isClosed());
    }
}
