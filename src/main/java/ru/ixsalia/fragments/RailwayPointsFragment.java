/*
 * Loads institutions of two groups, airports and railways, and shows them as one tappable list
 * whose selected entry is handed to the host activity. onCreateView binds the adapter to the
 * shared items list, shows the loading overlay and starts one merged request. Each result map adds
 * its ClientAddress values to items, and completion or error refreshes the adapter and hides the
 * overlay. The request's subscription is kept in a composite that onDestroy unsubscribes.
 */
package ru.ixsalia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.adapters.InstitutionAdapter;
import ru.ixsalia.commands.GetInstitutionByGroupIdRequest;
import ru.ixsalia.structures.ClientAddress;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class RailwayPointsFragment extends Fragment {
    /**
     * Set in onAttach from the host activity when it implements OnItemListener; the list's click
     * handler sends the chosen address through it.
     */
    OnItemListener mCallback;
    private RelativeLayout rlLoading;
    private ListView lv;
    private AppSettings appSettings;
    /**
     * The adapter and the subscriber use this same list, so appended results appear once
     * notifyDataSetChanged runs.
     */
    private ArrayList<ClientAddress> items = new ArrayList<>();
    private Subscription subscription;
    private InstitutionAdapter myAddressAdapter;
    HashMap<String, Object> outputs = new HashMap<>();
    /**
     * Holds the request subscription so onDestroy can cancel it.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    Subscriber task1;
    private long UserId = 0;
    private long SessionId = 0;
    private String Phone = "";
    String addressesType = "";
    /**
     * Sent as the InstGroupId input, one request per group.
     */
    private static final String GROUP_AIRPORTS = "33";
    private static final String GROUP_RAILWAYS = "49";

    public interface OnItemListener {
        void onArticleSelected(ClientAddress address);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_adresses, container, false);

        appSettings = new AppSettings(getContext());
        myAddressAdapter = new InstitutionAdapter(getContext(), R.layout.addresses_item_3, items, false);

        rlLoading = (RelativeLayout) v.findViewById(R.id.rlLoading);
        // Stays visible until the merged request completes or fails.
        rlLoading.setVisibility(View.VISIBLE);

        lv=(ListView)v.findViewById(R.id.lv);
        lv.setAdapter(myAddressAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes items directly because the adapter is backed by that same
                // list.
                ClientAddress clientAddress = items.get(position);
                mCallback.onArticleSelected(clientAddress);
            }
        });
        GetInstitutionByGroupRequest();
        return v;
    }

    /**
     * Builds one request per group, merges them, and feeds every result into items through a
     * single subscriber.
     */
    private void GetInstitutionByGroupRequest() {
        UserId = AppSettings.getUserId();
        Subscriber getInstitutionByGroupIdSubscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                // Runs once, after both merged sources have completed, so the list is refreshed a
                // single time.
                myAddressAdapter.notifyDataSetChanged();
                rlLoading.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable e) {
                // An error from either source ends the merged stream, so the other group may
                // arrive only in part.
                Toast.makeText(getContext(), "error " + e.getMessage(), Toast.LENGTH_SHORT).show();
                // The group that did arrive is already in items.
                myAddressAdapter.notifyDataSetChanged();
                rlLoading.setVisibility(View.GONE);
            }

            @Override
            public void onNext(HashMap<String, Object> output) {
                // Keys are ignored and non-ClientAddress values are skipped; HashMap order is
                // undefined, so the order within one result is arbitrary.
                for (Map.Entry<String, Object> entry : output.entrySet()) {
                    Object value = entry.getValue();

                    if (value instanceof ClientAddress) {
                        ClientAddress clientAddress = (ClientAddress) value;
                        items.add(clientAddress);
                    }
                }
            }
        };

        // Emptied before the new requests so a repeated load does not duplicate entries.
        items.clear();

        HashMap<String, Object> railwaysInputs = new HashMap<String, Object>();
        railwaysInputs.clear();
        railwaysInputs.put("UserId", UserId);
        railwaysInputs.put("InstGroupId", GROUP_RAILWAYS);

        HashMap<String, Object> airportsInputs = new HashMap<String, Object>();
        airportsInputs.clear();
        airportsInputs.put("UserId", UserId);
        airportsInputs.put("InstGroupId", GROUP_AIRPORTS);

        // The merge subscribes to both requests and passes results on as they arrive, so airports
        // need not come before railways. Work runs on the io scheduler and callbacks on the main
        // thread, where the views can be touched.
        subscription = new GetInstitutionByGroupIdRequest(airportsInputs).GetInstitutionByGroupIdData().mergeWith(
                new GetInstitutionByGroupIdRequest(railwaysInputs).GetInstitutionByGroupIdData()
        )
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(getInstitutionByGroupIdSubscriber);

        // Registered so onDestroy can stop callbacks once the fragment is gone.
        compositeSubscription.add(subscription);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnItemListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A CompositeSubscription that has been unsubscribed also unsubscribes any subscription
        // added to it later.
        compositeSubscription.unsubscribe();
        compositeSubscription.clear();
    }
}
