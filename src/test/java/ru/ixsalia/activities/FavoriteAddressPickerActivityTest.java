/*
 * Follows an order started from the favourites shortcut on the main screen. The picker returns a
 * saved favourite, the main screen then asks InputAddressActivity for the destination, and that
 * screen starts SetupOrderActivity with both addresses and the tariff. Robolectric only records
 * what an activity starts, so the test opens each recorded intent through the Screens rule and
 * feeds results back with receiveResult.
 */
package ru.ixsalia.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.home.HomeSettingsFragment;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FavoriteAddressPickerActivityTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
    }

    @Test
    public void favouritePickedFromTheMapBecomesTheOrdersStart() {
        // The setting is stored before MainActivity opens, so its button row is built with only
        // the favourites shortcut switched on.
        AppSettings.setHomeButtons(Collections.singletonList(
                new HomeSettingsFragment.HomeButtonItem(true, HomeSettingsFragment.HomeButton.FAVORITES)));
        // The single saved favourite is at position 0 of the picker's list, and its home id "1012"
        // is what the order must start from.
        AppSettings.addFavoriteAddress(new ClientAddress("1012", "104", "Речная улица", "9"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = screens.open(MainActivity.class, null);
        TabLayout tlTariffs = main.findViewById(R.id.tl_tariffs);
        // getSelectedTabPosition is -1 until a tab is selected, so this waits for the tariffs to
        // load; the TariffId checked at the end comes from this screen.
        AppTestSupport.waitFor(() -> tlTariffs.getSelectedTabPosition() >= 0);

        ViewGroup vButtons = main.findViewById(R.id.vButtons);
        // Every child without an id is clicked, because the loop does not stop at the first match.
        for (int i = 0; i < vButtons.getChildCount(); i++) {
            // The favourites button is the one without an id.
            if (vButtons.getChildAt(i).getId() == View.NO_ID) {
                vButtons.getChildAt(i).performClick();
            }
        }
        // The click only records a start for result; its intent is checked and then used to open
        // the picker by hand.
        Intent pickerIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FavoriteAddressPickerActivity.class.getName(), pickerIntent.getComponent().getClassName());
        FavoriteAddressPickerActivity picker = screens.open(FavoriteAddressPickerActivity.class, pickerIntent);
        // Lets the picker fill its list before the row is clicked.
        ShadowLooper.idleMainLooper();
        ((ListView) picker.findViewById(R.id.lv)).performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Gives the picker's result to the main screen against the same request intent, as
        // onActivityResult would receive it.
        shadowOf(main).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Runs the main screen's handling of the result, which starts the destination step.
        ShadowLooper.idleMainLooper();

        // The destination step starts from the favourite and hands both on to the order screen.
        Intent toIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(InputAddressActivity.AddressType.TO_ADDRESS, toIntent.getSerializableExtra("AddressType"));
        InputAddressActivity input = screens.open(InputAddressActivity.class, toIntent);
        // Calls the selection callback directly with the destination "1007", so no list is
        // involved.
        input.onArticleSelected(new ClientAddress("1007", "103", "Парковая улица", "4"));

        Intent order = shadowOf(input).getNextStartedActivity();
        assertEquals(SetupOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("1012", ((ClientAddress) order.getSerializableExtra("address")).getHomeObjId());
        assertEquals("1007", ((ClientAddress) order.getSerializableExtra("to_address")).getHomeObjId());
        assertEquals(toIntent.getStringExtra("TariffId"), order.getStringExtra("TariffId"));
    }
}
