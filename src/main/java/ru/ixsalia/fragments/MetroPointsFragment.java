/*
 * Loads the institutions of one fixed group for the current user and shows them in a list. The
 * loading panel stays up until the request finishes or fails. Tapping a row hands that
 * ClientAddress to the host activity through OnItemListener, which is taken from the activity in
 * onAttach.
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

public class MetroPointsFragment extends Fragment {

    OnItemListener mCallback;
    private AppSettings appSettings;
    private RelativeLayout rlLoading;
    private InstitutionAdapter myAddressAdapter;
    private ListView lv;
    /**
     * Backing list shared with the adapter; onNext refills it in place and onCompleted notifies
     * the adapter.
     */
    private ArrayList<ClientAddress> items = new ArrayList<ClientAddress>();

    private Subscription subscription;
    Subscriber institutionsSubscriber;

    HashMap<String, Object> inputs = new HashMap<>();
    HashMap<String, Object> outputs = new HashMap<>();

    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    private long UserId=0;
    private long SessionId=0;
    private String Phone="";
    String addressesType="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_adresses, container, false);

        appSettings = new AppSettings(getContext());

        // The adapter keeps this same items list, so refilling it and calling notifyDataSetChanged
        // is enough to refresh the rows.
        myAddressAdapter = new InstitutionAdapter(getContext(), R.layout.addresses_item_3, items, false);

        rlLoading = (RelativeLayout) rootView.findViewById(R.id.rlLoading);
        rlLoading.setVisibility(View.VISIBLE);

        lv = (ListView) rootView.findViewById(R.id.lv);
        lv.setAdapter(myAddressAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                ClientAddress objectClientAddress = items.get(position);
                // Hands the tapped address to the host; mCallback is set in onAttach only when the
                // activity implements OnItemListener.
                mCallback.onArticleSelected(objectClientAddress);
            }
        });

        GetInstitutionByGroupRequest();


        return rootView;
    }

    private void GetInstitutionByGroupRequest()
    {
        // Reads the stored user id through AppSettings' static accessor.
        UserId=AppSettings.getUserId();


        institutionsSubscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {

                myAddressAdapter.notifyDataSetChanged();
                rlLoading.setVisibility(View.GONE);

            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(getContext(),"error "+e.getMessage(),Toast.LENGTH_SHORT).show();
                rlLoading.setVisibility(View.GONE);
            }

            @Override
            public void onNext(HashMap<String, Object>  addressMap) {


                // Only ClientAddress values in the response become rows, and other entries are
                // skipped; row order follows the HashMap's iteration order.
                items.clear();

                for (Map.Entry pair : addressMap.entrySet()) {
                    if(pair.getValue() instanceof ClientAddress){
                        items.add((ClientAddress)pair.getValue());
                    }
                }

            }

        };

        inputs.clear();

        inputs.put("UserId", UserId);
        // The group id is sent as a string, while UserId is sent as a long.
        inputs.put("InstGroupId","59");

        subscription = new GetInstitutionByGroupIdRequest(inputs).GetInstitutionByGroupIdData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(institutionsSubscriber);

        compositeSubscription.add(subscription);
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the cast fails, the exception is swallowed and mCallback keeps its old value.
            mCallback = (OnItemListener) activity;
        } catch (ClassCastException e) {
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Stops any request still running, so its callbacks no longer touch the list or views.
        compositeSubscription.unsubscribe();
        compositeSubscription.clear();
    }

    public interface OnItemListener {
        public void onArticleSelected(ClientAddress address);
    }
}
