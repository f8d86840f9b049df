/*
 * Opens InputAddressActivity in edit mode and checks the ways of choosing an address: the nearby
 * list, typing a street and house, and the map screen. It also checks that the favourites page
 * reloads after a favourite is added. startForEdit builds the shared launch intent. resultAddress
 * checks RESULT_OK and reads the ClientAddress under "address". nearbyList finds the nearby page's
 * list, and touch sends the raw events of a drag.
 */
package ru.ixsalia.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.fragments.AddressesFragment;
import ru.ixsalia.fragments.FavoriteAddressesFragment;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InputAddressActivityTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
    }

    /**
     * Edit mode with a start point and a title; in the map test these coordinates put the pin on
     * Садовая улица, 1.
     */
    private InputAddressActivity startForEdit() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputAddressActivity.class)
                .putExtra("edit", true)
                .putExtra("Lat", 59.9395)
                .putExtra("Lon", 30.3165)
                .putExtra("AddressTitle", "Откуда");
        return screens.open(InputAddressActivity.class, intent);
    }

    private ClientAddress resultAddress(InputAddressActivity activity) {
        // The code is checked first, so a screen that has set no result fails here rather than on
        // a null intent.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (ClientAddress) shadowOf(activity).getResultIntent().getSerializableExtra("address");
    }

    @Test
    public void nearbyAddressPickedInEditModeIsReturned() {
        InputAddressActivity activity = startForEdit();
        // nearbyList is called again on each poll, because the page's view may not exist yet and
        // it returns null until then.
        AppTestSupport.waitFor(() -> nearbyList(activity) != null && nearbyList(activity).getCount() > 0);
        ListView lv = nearbyList(activity);
        // The shown row is kept, so the result is compared with it rather than with fixed values.
        ClientAddress shown = (ClientAddress) lv.getItemAtPosition(0);

        lv.performItemClick(null, 0, 0);

        assertEquals(shown.getHomeObjId(), resultAddress(activity).getHomeObjId());
        assertEquals(shown.getStreetName(), resultAddress(activity).getStreetName());
    }

    private ListView nearbyList(InputAddressActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The first AddressesFragment that has a view is taken; one whose view is not made yet
            // is skipped.
            if (fragment instanceof AddressesFragment && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.lv);
            }
        }
        return null;
    }

    @Test
    public void typedStreetAndHouseGiveThatHousesAddress() {
        InputAddressActivity activity = startForEdit();
        AutoCompleteTextView etStreet = activity.findViewById(R.id.etStreet);
        AutoCompleteTextView etHouse = activity.findViewById(R.id.etHouse);

        etStreet.setText("Морская улица");
        // The house is typed only after street suggestions have arrived.
        AppTestSupport.waitFor(() -> etStreet.getAdapter().getCount() > 0);
        // Focus moves to the house field, as a user's would, before the text and the Done action.
        etHouse.requestFocus();
        etHouse.setText("5");
        etHouse.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The activity finishes once the typed address has been found, so the result can be read.
        AppTestSupport.waitFor(activity::isFinishing);

        ClientAddress address = resultAddress(activity);
        // The server gives Морская улица, 5 home id "1005" and street id "102"; the map test
        // reaches the same house.
        assertEquals("1005", address.getHomeObjId());
        assertEquals("102", address.getStreetObjId());
        assertEquals("Морская улица", address.getStreetName());
        assertEquals("5", address.getHomeNum());
    }

    @Test
    public void aFavouriteAddedMeanwhileIsListedWhenItsPageIsShownAgain() {
        // A favourites page whose view is not made yet has nothing to reload.
        new FavoriteAddressesFragment().setMenuVisibility(true);

        InputAddressActivity activity = startForEdit();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Page 1 is the favourites page, and idling lets its fragment and view be made.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        View page = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FavoriteAddressesFragment) {
                page = fragment.getView();
            }
        }
        ListView lv = page.findViewById(R.id.lv);
        // With no favourites yet, the empty text is shown and the list is hidden.
        assertEquals(View.VISIBLE, page.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(View.GONE, lv.getVisibility());

        // The favourite is saved while the page is on screen, so only a reload can show it.
        AppSettings.addFavoriteAddress(new ClientAddress("1012", "104", "Речная улица", "9"));
        pager.setCurrentItem(0);
        // Leaving the page and coming back reloads it into the same views that page and lv still
        // point to.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();

        assertEquals(View.GONE, page.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(View.VISIBLE, lv.getVisibility());
        assertEquals("1012", ((ClientAddress) lv.getItemAtPosition(0)).getHomeObjId());
    }

    private static void touch(View view, int action, float x, float y) {
        // All events share down time 0, so the three calls below make one gesture on the map view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void anAddressPickedOnTheMapIsReturned() {
        InputAddressActivity activity = startForEdit();
        // The map button starts MapAddressActivity for a result, which is then opened by hand from
        // the recorded intent.
        activity.findViewById(R.id.btnMap).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        MapAddressActivity map = screens.open(MapAddressActivity.class, started.intent);
        TextView underPin = map.findViewById(R.id.tv_address_1);
        // The pin first shows the address at the launch coordinates.
        AppTestSupport.waitFor(() -> underPin.getText().toString().equals("Садовая улица 1"));

        // A finger drags the map 420 dp right and 428 dp up: at zoom 17 Морская улица, 5
        // (59.9372, 30.3120) comes under the pin, which stood on Садовая улица, 1 (59.9395, 30.3165).
        View mapView = map.findViewById(R.id.map);
        // Positions are dp times density: down at (0, 500), a move at the midpoint (210, 286), up
        // at (420, 72), which is 420 right and 500 − 72 = 428 up.
        float dp = map.getResources().getDisplayMetrics().density;
        touch(mapView, MotionEvent.ACTION_DOWN, 0, 500 * dp);
        touch(mapView, MotionEvent.ACTION_MOVE, 210 * dp, 286 * dp);
        touch(mapView, MotionEvent.ACTION_UP, 420 * dp, 72 * dp);
        AppTestSupport.waitFor(() -> underPin.getText().toString().equals("Морская улица 5"));

        map.findViewById(R.id.btnUseAddress).performClick();
        // The map's result is fed to the input screen, which then finishes with the same address.
        shadowOf(activity).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals("1005", resultAddress(activity).getHomeObjId());
        assertEquals("Морская улица", resultAddress(activity).getStreetName());
    }
}
