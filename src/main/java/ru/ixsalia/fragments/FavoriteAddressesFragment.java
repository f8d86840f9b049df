/*
 * Shows the favorite addresses stored in AppSettings in a ListView and passes the tapped address
 * to the hosting activity through OnItemListener. The adapter is built on the items list itself,
 * so refilling items and calling notifyDataSetChanged updates the rows. That refill happens in
 * onCreateView and again whenever the page becomes visible. The KEY_CAN_REMOVE argument is handed
 * to the adapter.
 */
package ru.ixsalia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.adapters.FavoriteAddressesAdapter;
import ru.ixsalia.structures.ClientAddress;

public class FavoriteAddressesFragment extends Fragment {
    /**
     * Argument key for the flag given to the adapter; when it is absent the flag is false.
     */
    public static final String KEY_CAN_REMOVE = "KEY_CAN_REMOVE";

    private ListView lv;
    private TextView tvEmpty;
    private ArrayList<ClientAddress> items = new ArrayList<>();
    private FavoriteAddressesAdapter myAddressAdapter;
    private AppSettings appSettings;
    /**
     * The hosting activity, set in onAttach; item taps are forwarded to it.
     */
    OnItemListener mCallback;

    public interface OnItemListener {
        public void onArticleSelected(ClientAddress address);
    }

    /**
     * Reloads favorites from AppSettings each time the fragment becomes the visible menu page, so
     * changes made elsewhere appear, and shows the list or the empty-state view to match. Before
     * onCreateView has made the adapter there is nothing to reload.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible)
    {
        super.setMenuVisibility(menuVisible);
        if (menuVisible && myAddressAdapter != null) {
            items.clear();
            items.addAll(AppSettings.getFavoriteAddresses());
            myAddressAdapter.notifyDataSetChanged();
            tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            lv.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
            super.onResume();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_adresses, container, false);

        appSettings = new AppSettings(getContext());

        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments bundle.
        myAddressAdapter = new FavoriteAddressesAdapter(getContext(), R.layout.addresses_item_3, items, getArguments().getBoolean(KEY_CAN_REMOVE, false));
        lv =  v.findViewById(R.id.lv);
        lv.setAdapter(myAddressAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index items directly, since the adapter shows that same list.
                ClientAddress clientAddress = items.get(position);
                mCallback.onArticleSelected(clientAddress);
            }
        });

        // Filled after the adapter is attached; notifyDataSetChanged then makes the list show the
        // new rows.
        items.addAll(AppSettings.getFavoriteAddresses());
        myAddressAdapter.notifyDataSetChanged();

        tvEmpty     =  v.findViewById(R.id.tvEmpty);
        tvEmpty.setText(R.string.address_screen_label_no_favorites);
        tvEmpty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_fav, 0, 0);

        // The empty-state view is chosen here from the list as loaded, and again in
        // setMenuVisibility each time the page is shown.
        if (items.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement OnItemListener, the ClassCastException is caught
            // and mCallback stays null.
            mCallback = (OnItemListener) activity;
        } catch (ClassCastException e) {}
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

}
