/*
 * Drives the template editor from the main screen's drawer. openTemplates opens MainActivity and
 * picks the templates entry. openEditor opens the intent the list started and waits for the setup
 * list adapter. saveInEditor clicks save and reads the template back from AppSettings by the id
 * the editor was given. Address input is fed back to the editor with receiveResult, either from a
 * real InputAddressActivity or from a hand-built intent.
 */
package ru.ixsalia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.structures.OrderTemplate;
import ru.ixsalia.structures.TemplateUtils;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EditTemplateActivityTest {

    @Rule
    public final StandInServer server = new StandInServer();
    @Rule
    public final Screens screens = new Screens();

    private MainActivity main;
    private EditTemplateActivity editor;

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
    }

    /** Opens the templates list from the drawer of the main screen. */
    private RecyclerView openTemplates() {
        main = screens.open(MainActivity.class, null);
        ShadowLooper.idleMainLooper();
        pickTemplates();
        ShadowLooper.idleMainLooper();
        // Intents started while opening the list are dropped, so the next one openEditor takes
        // comes from the toolbar or a row.
        shadowOf(main).clearNextStartedActivities();
        return main.findViewById(R.id.rvTemplate);
    }

    private void pickTemplates() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_templates, 0);
    }

    /** Opens the editor the list started and waits until its tariffs, payments and options are loaded. */
    private void openEditor() {
        // Consumes the next started intent and requires it to target the editor.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EditTemplateActivity.class.getName(), intent.getComponent().getClassName());
        editor = screens.open(EditTemplateActivity.class, intent);
        ExpandableListView list = editor.findViewById(R.id.elvSetup);
        AppTestSupport.waitFor(() -> list.getExpandableListAdapter() != null);
    }

    private void clickChild(int group, int child) {
        ExpandableListView list = editor.findViewById(R.id.elvSetup);
        // The group is expanded first, since a collapsed group's children have no flat position.
        list.expandGroup(group);
        // Laid out again first, as the rows are by the time a user taps one.
        ShadowLooper.idleMainLooper();
        // Converts the group and child to a packed position, then to the flat index
        // performItemClick needs. clickChild(2, 1) picks the second child of the third group.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        ShadowLooper.idleMainLooper();
    }

    private OrderTemplate saveInEditor() {
        // The id is read from the template extra before saving, because the save finishes the
        // editor and the stored template is looked up by that id.
        String id = ((OrderTemplate) editor.getIntent().getSerializableExtra("template")).getOrderId();
        editor.findViewById(R.id.btnSaveTemplate).performClick();
        assertTrue(editor.isFinishing());
        return AppSettings.getTemplate(id);
    }

    @Test
    public void newTemplateMadeThroughTheEditorIsSavedAndListed() {
        RecyclerView rvTemplate = openTemplates();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoTemplates).getVisibility());
        assertEquals("Новый шаблон", main.getToolbar().getMenu().findItem(R.id.action_add).getTitle().toString());
        // The add action's title is checked first, then the action is triggered through the
        // toolbar menu.
        main.getToolbar().getMenu().performIdentifierAction(R.id.action_add, 0);
        openEditor();

        ((EditText) editor.findViewById(R.id.etTemplateName)).setText("Дом");
        editor.findViewById(R.id.vAddAddress).performClick();
        // The add button starts address input for a result, titled as the first point of the
        // route.
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals("Откуда", pick.intent.getStringExtra("AddressTitle"));
        InputAddressActivity input = screens.open(InputAddressActivity.class, pick.intent);
        AutoCompleteTextView etStreet = input.findViewById(R.id.etStreet);
        AutoCompleteTextView etHouse = input.findViewById(R.id.etHouse);
        etStreet.setText("Морская улица");
        // Street suggestions must load before the house is entered and confirmed.
        AppTestSupport.waitFor(() -> etStreet.getAdapter().getCount() > 0);
        etHouse.requestFocus();
        etHouse.setText("5");
        // Done on the house field finishes the input screen, and its result intent goes back to
        // the editor as RESULT_OK.
        etHouse.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppTestSupport.waitFor(input::isFinishing);
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(input).getResultIntent());

        // Only these two child rows are clicked. The tariff, payment and option asserted below
        // come from them and from what the editor loaded.
        clickChild(1, 0);
        clickChild(2, 1);
        ((Switch) editor.findViewById(R.id.cbSetupComment)).setChecked(true);
        ((EditText) editor.findViewById(R.id.etSetUpComment)).setText("Код домофона 12");
        ((Switch) editor.findViewById(R.id.cbSetupAnother)).setChecked(true);
        ((EditText) editor.findViewById(R.id.etSetUpPhone)).setText("9005556677");
        OrderTemplate saved = saveInEditor();

        assertEquals("Дом", saved.getTemplateName());
        assertEquals(1, saved.getPoints().size());
        // The single point carries the house object id the server resolved for the typed street
        // and house.
        assertEquals("1005", saved.getPoints().get(0).getHomeObjId());
        assertEquals("1", saved.getTariffId());
        assertEquals("2", saved.getPayMethodId());
        assertEquals("Детское кресло", saved.getAdditionalEquip().get("1"));
        assertEquals("Код домофона 12", saved.getComment());
        assertEquals("9005556677", saved.getClientPhone());

        // Picking the templates entry again rebuilds the list, which now holds the saved template.
        pickTemplates();
        ShadowLooper.idleMainLooper();
        rvTemplate = main.findViewById(R.id.rvTemplate);
        assertEquals(1, rvTemplate.getAdapter().getItemCount());
        assertEquals("Дом", ((TextView) rvTemplate.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void editedPointIsSaved() {
        // The template is stored before the main screen opens, so the list shows it at position 0.
        OrderTemplate template = TemplateUtils.create("t1", Arrays.asList(
                new ClientAddress("1001", "101", "Садовая улица", "1"),
                new ClientAddress("1008", "103", "Парковая улица", "7")), null, null, null, false);
        template.setTemplateName("Работа");
        AppSettings.setTemplate(template);
        RecyclerView rvTemplate = openTemplates();
        rvTemplate.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvEdit).performClick();
        openEditor();

        RecyclerView rvPoints = editor.findViewById(R.id.rvPoints);
        // Row 1 is the second point. Clicking it starts address input in edit mode carrying that
        // address.
        rvPoints.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowActivity.IntentForResult edit = shadowOf(editor).getNextStartedActivityForResult();
        assertTrue(edit.intent.getBooleanExtra("edit", false));
        assertEquals("1008", ((ClientAddress) edit.intent.getSerializableExtra("address")).getHomeObjId());
        // The returned address replaces the edited point in place, while the first point keeps its
        // position.
        shadowOf(editor).receiveResult(edit.intent, Activity.RESULT_OK,
                new Intent().putExtra("address", new ClientAddress("1013", "105", "Школьная улица", "8")));
        List<ClientAddress> points = saveInEditor().getPoints();

        assertEquals(2, points.size());
        assertEquals("1001", points.get(0).getHomeObjId());
        assertEquals("1013", points.get(1).getHomeObjId());
    }
}
