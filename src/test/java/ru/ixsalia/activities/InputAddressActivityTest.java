package ru.ixsalia.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.ixsalia.R;
import ru.ixsalia.fragments.AddressesFragment;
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

    private InputAddressActivity startForEdit() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputAddressActivity.class)
                .putExtra("edit", true)
                .putExtra("Lat", 59.9395)
                .putExtra("Lon", 30.3165)
                .putExtra("AddressTitle", "Откуда");
        return screens.open(InputAddressActivity.class, intent);
    }

    private ClientAddress resultAddress(InputAddressActivity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (ClientAddress) shadowOf(activity).getResultIntent().getSerializableExtra("address");
    }

    @Test
    public void nearbyAddressPickedInEditModeIsReturned() {
        InputAddressActivity activity = startForEdit();
        AppTestSupport.waitFor(() -> nearbyList(activity) != null && nearbyList(activity).getCount() > 0);
        ListView lv = nearbyList(activity);
        ClientAddress shown = (ClientAddress) lv.getItemAtPosition(0);

        lv.performItemClick(null, 0, 0);

        assertEquals(shown.getHomeObjId(), resultAddress(activity).getHomeObjId());
        assertEquals(shown.getStreetName(), resultAddress(activity).getStreetName());
    }

    private ListView nearbyList(InputAddressActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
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
        AppTestSupport.waitFor(() -> etStreet.getAdapter().getCount() > 0);
        etHouse.requestFocus();
        etHouse.setText("5");
        etHouse.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppTestSupport.waitFor(activity::isFinishing);

        ClientAddress address = resultAddress(activity);
        assertEquals("1005", address.getHomeObjId());
        assertEquals("102", address.getStreetObjId());
        assertEquals("Морская улица", address.getStreetName());
        assertEquals("5", address.getHomeNum());
    }
}
