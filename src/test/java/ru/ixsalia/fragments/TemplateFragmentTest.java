/*
 * Covers order templates: one kept from an order placed for later in SetupOrderActivity, listed
 * from the drawer and ordered again, duplicate saves, swipe to delete with a confirmation, touch
 * listeners after a resume, and the main screen's templates button with a single own template.
 * Templates are made through the screens or directly with saveTemplate, which goes through
 * TemplateUtils.create and AppSettings.setTemplate. openTemplates starts MainActivity and runs the
 * drawer's menu action. openSetup waits until the order button can be used; an order placed for
 * now is read back from the server with GetOrderRequest.
 */
package ru.ixsalia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.MainActivity;
import ru.ixsalia.activities.SearchAutoActivity;
import ru.ixsalia.activities.SetupOrderActivity;
import ru.ixsalia.commands.GetOrderRequest;
import ru.ixsalia.dialogs.OrderCreatedDialog;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.structures.OrderTemplate;
import ru.ixsalia.structures.TemplateUtils;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TemplateFragmentTest {

    @Rule
    public final StandInServer server = new StandInServer();
    @Rule
    public final Screens screens = new Screens();

    private static final String PHONE = "9001112233";
    /**
     * Its first value is the pickup's house id, 1001, which the route check below expects first.
     */
    private static final ClientAddress FROM = new ClientAddress("1001", "101", "Садовая улица", "1");
    /**
     * House id 1008, expected as the route's second point.
     */
    private static final ClientAddress TO = new ClientAddress("1008", "103", "Парковая улица", "7");

    /**
     * Set by openTemplates, or directly by the home button test.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), PHONE);
    }

    /** Stores a template the way the app does when it keeps an order. */
    static void saveTemplate(String id, ClientAddress... points) {
        // Only the id and points are given; the other template fields are passed empty. Saved
        // again with the same id, the list still shows one entry.
        AppSettings.setTemplate(TemplateUtils.create(id, Arrays.asList(points), null, null, null, false));
    }

    /** Opens the templates list from the drawer of the main screen. */
    private RecyclerView openTemplates() {
        main = screens.open(MainActivity.class, null);
        ShadowLooper.idleMainLooper();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_templates, 0);
        ShadowLooper.idleMainLooper();
        return main.findViewById(R.id.rvTemplate);
    }

    private SetupOrderActivity openSetup(Intent intent) {
        SetupOrderActivity setup = screens.open(SetupOrderActivity.class, intent);
        View btnCreateOrder = setup.findViewById(R.id.btnCreateOrder);
        // The order button is usable only once the screen has its data.
        AppTestSupport.waitFor(() -> btnCreateOrder.isEnabled() && btnCreateOrder.getVisibility() == View.VISIBLE);
        return setup;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void templateSavedFromPlacedOrderIsListedAndOrdersAgainWithItsPoints() {
        // Pickup, destination and tariff "1" are passed as the map would pass them.
        SetupOrderActivity setup = openSetup(new Intent(RuntimeEnvironment.getApplication(), SetupOrderActivity.class)
                .putExtra("address", FROM).putExtra("to_address", TO).putExtra("TariffId", "1"));
        ExpandableListView list = setup.findViewById(R.id.elvSetup);
        list.expandGroup(SetupOrderActivity.TIME_GROUP);
        // performItemClick takes a flat list position, so the child's packed position is converted
        // first.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(
                SetupOrderActivity.TIME_GROUP, SetupOrderActivity.MIN_60)), 0);
        ShadowLooper.idleMainLooper();
        setup.findViewById(R.id.btnCreateOrder).performClick();
        // Placed for later, so the created dialog offers to keep it as a template.
        AppTestSupport.waitFor(() -> setup.getSupportFragmentManager().findFragmentByTag("dialog") instanceof OrderCreatedDialog);
        ((DialogFragment) setup.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
                .findViewById(R.id.v_create_template).performClick();
        // Lets the template be stored before the list is opened.
        ShadowLooper.idleMainLooper();

        RecyclerView rvTemplate = openTemplates();
        assertEquals(1, rvTemplate.getAdapter().getItemCount());
        View row = rvTemplate.findViewHolderForAdapterPosition(0).itemView;
        ViewGroup points = row.findViewById(R.id.v_points);
        assertEquals(2, points.getChildCount());
        // The label and value are joined, so "От " and "Садовая улица, 1" must read as one line.
        assertEquals("От Садовая улица, 1", text(points.getChildAt(0), R.id.tv_label) + text(points.getChildAt(0), R.id.tv_value));
        assertEquals("До Парковая улица, 7", text(points.getChildAt(1), R.id.tv_label) + text(points.getChildAt(1), R.id.tv_value));
        // Tariff "1" is shown by its title, the same as the map's first tab.
        assertEquals("Эконом", text(row, R.id.tvBased));
        assertEquals("Наличные", text(row, R.id.tvPayType));

        // Cleared so the next started activity is the one the row starts.
        shadowOf(main).clearNextStartedActivities();
        row.findViewById(R.id.v_root).performClick();
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupOrderActivity.class.getName(), again.getComponent().getClassName());
        SetupOrderActivity repeat = openSetup(again);
        repeat.findViewById(R.id.btnCreateOrder).performClick();
        // Placed for now this time: the car search opens with the new order.
        AppTestSupport.waitFor(() -> shadowOf(repeat).peekNextStartedActivity() != null);
        Intent search = shadowOf(repeat).getNextStartedActivity();
        assertEquals(SearchAutoActivity.class.getName(), search.getComponent().getClassName());
        // The order id arrives as a string and is sent as a Long.
        HashMap<String, Object> order = AppTestSupport.await(new GetOrderRequest(AppTestSupport.params(
                "UserId", AppSettings.getUserId(), "OrderId", Long.valueOf(search.getStringExtra("OrderId")))).GetOrderData());
        List<ClientAddress> route = (List<ClientAddress>) order.get("Addresses");
        assertEquals(2, route.size());
        // The house ids of FROM and TO, in order, so the template kept its points.
        assertEquals("1001", route.get(0).getHomeObjId());
        assertEquals("1008", route.get(1).getHomeObjId());
        assertEquals("1", order.get("TariffId"));
    }

    @Test
    public void aTemplateSavedTwiceIsListedOnceAndItsDeleteLeavesNoId() {
        saveTemplate("t1", FROM, TO);
        // Kept again, as a second tap on the created dialog's save does.
        saveTemplate("t1", FROM, TO);
        // Two saves under id t1 list one template.
        assertEquals(1, openTemplates().getAdapter().getItemCount());

        AppSettings.deleteTemplate("t1");
        // Deleting the only template leaves the list of ids empty.
        assertTrue(AppSettings.getListOrderId().isEmpty());
    }

    @Test
    public void swipeRevealsDeleteWhichAsksFirstAndThenRemovesTheTemplate() {
        saveTemplate("t1", FROM, TO);
        saveTemplate("t2", TO, FROM);
        RecyclerView rvTemplate = openTemplates();
        assertEquals(2, rvTemplate.getAdapter().getItemCount());
        // Newest first: the row on top is t2.
        ViewGroup swipe = (ViewGroup) rvTemplate.findViewHolderForAdapterPosition(0).itemView;
        View tvDelete = swipe.findViewById(R.id.tvDelete);
        // Before the swipe the delete button lies past the row's right edge.
        assertTrue(tvDelete.getLeft() >= swipe.getWidth());

        // A drag from near the right edge to x = 10, half the height down, ending with ACTION_UP,
        // which is what a finger swipe to the left sends.
        long down = SystemClock.uptimeMillis();
        float y = swipe.getHeight() / 2f;
        float x = swipe.getWidth() - 10;
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x - 40, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 10, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, 10, y, 0));
        ShadowLooper.idleMainLooper();
        // After the swipe the delete button lies inside the row.
        assertTrue(tvDelete.getRight() <= swipe.getWidth());

        tvDelete.performClick();
        ShadowLooper.idleMainLooper();
        // This dialog is a platform AlertDialog, which is why ShadowAlertDialog finds it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The template is still there while the dialog asks.
        assertEquals("t2", AppSettings.getTemplate("t2").getOrderId());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("t1"), AppSettings.getListOrderId());
        // A deleted id returns a template whose order id is null.
        assertEquals(null, AppSettings.getTemplate("t2").getOrderId());
        assertEquals(1, rvTemplate.getAdapter().getItemCount());
        assertFalse(dialog.isShowing());

        // With the last one deleted, the empty label takes the list's place.
        rvTemplate.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvDelete).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, rvTemplate.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoTemplates).getVisibility());
    }

    @Test
    public void aResumedListReportsEachTouchOnce() throws Exception {
        saveTemplate("t1", FROM, TO);
        RecyclerView rvTemplate = openTemplates();
        // Back from the details or edit screen: the list pauses and resumes.
        Fragment templates = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // STARTED pauses the fragment and RESUMED resumes it; commitNow runs each step at once.
        main.getSupportFragmentManager().beginTransaction().setMaxLifecycle(templates, Lifecycle.State.STARTED).commitNow();
        main.getSupportFragmentManager().beginTransaction().setMaxLifecycle(templates, Lifecycle.State.RESUMED).commitNow();

        // A private field of RecyclerView, so a name change there makes this throw.
        Field listeners = RecyclerView.class.getDeclaredField("mOnItemTouchListeners");
        listeners.setAccessible(true);
        // One touch listener after the resume, so each touch is reported once.
        assertEquals(1, ((List<?>) listeners.get(rvTemplate)).size());
    }

    @Test
    public void homeButtonWithOneOwnTemplateOrdersFromItDirectly() {
        // Another account's template shares the list of ids but is not this account's.
        AppTestSupport.signIn(server.get(), "9004445566");
        saveTemplate("other", TO);
        // Switches back to the first account, whose key is 8 followed by PHONE.
        AppSettings.setCurrentUserKey("8" + PHONE);
        main = screens.open(MainActivity.class, null);
        ShadowLooper.idleMainLooper();
        // Kept while the map is shown, as after an order placed from it.
        saveTemplate("own", FROM, TO);

        ViewGroup buttons = main.findViewById(R.id.vButtons);
        View fabTemplates = null;
        // The button has no id to look up, so it is found by its drawable; the last match wins,
        // and none found leaves null, which fails on the click.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (button instanceof ImageView && shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId() == R.drawable.ic_templates) {
                fabTemplates = button;
            }
        }
        fabTemplates.performClick();

        // With a single own template the button starts the order screen directly, passing the
        // template as "data".
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupOrderActivity.class.getName(), intent.getComponent().getClassName());
        // The template is this account's, not the other one.
        assertEquals("own", ((OrderTemplate) intent.getSerializableExtra("data")).getOrderId());
    }
}
