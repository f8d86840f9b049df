/*
 * Loads the client's saved addresses in the background, shows them in a list and hands the tapped
 * address to the hosting activity through OnItemListener. onCreateView builds the adapter over the
 * shared items list, finds the views and then calls getClientAddresses, which sends UserId,
 * SessionId and Phone from AppSettings. The subscriber refills items in onNext, then in
 * onCompleted refreshes the adapter and shows either the list or an empty label. The request is
 * kept in a CompositeSubscription so that onDestroy can cancel it.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.adapters.AddressAdapter;
import ru.ixsalia.commands.GetClientAddressesRequest;
import ru.ixsalia.structures.ClientAddress;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class HistoryAddressesFragment extends Fragment{

    private TextView tvEmpty;
    /**
     * Wraps the items list itself, so changes made to items show only after notifyDataSetChanged.
     */
    private AddressAdapter myAddressAdapter;

    private ArrayList<ClientAddress> items = new ArrayList<>();

    HashMap<String, Object> inputs = new HashMap<>();
    HashMap<String, Object> outputs = new HashMap<>();
    private ListView lv;
    private Subscription subscription;
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    private RelativeLayout rlLoading;
    private AppSettings appSettings;
    private long userId = 0;
    private long sessionId = 0;
    private String phone = "";
    /**
     * Set in onAttach only when the activity implements OnItemListener; otherwise it stays null.
     */
    OnItemListener mCallback;

    Subscriber addressesSubscriber;

    public interface OnItemListener {
        void onArticleSelected(ClientAddress clientAddress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_adresses, container, false);

        appSettings = new AppSettings(getContext());
        Bundle args = getArguments();
        if (args != null) {
            // addressesType keeps its initial "" when the fragment has no arguments.
            addressesType = args.getString("addressesType");
        }

        // The adapter and the subscriber share this same items list.
        myAddressAdapter = new AddressAdapter(getContext(), R.layout.addresses_item_3, items);

        rlLoading     = view.findViewById(R.id.rlLoading);
        // Stays hidden until getClientAddresses starts a request.
        rlLoading.setVisibility(View.GONE);
        tvEmpty       = view.findViewById(R.id.tvEmpty);
        lv = view.findViewById(R.id.lv);
        lv.setAdapter(myAddressAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes items directly, because it is the list the adapter shows.
                ClientAddress clientAddress = items.get(position);
                mCallback.onArticleSelected(clientAddress);
            }
        });

        // Runs after the views are found, because the subscriber and the loading indicator use
        // rlLoading, lv and tvEmpty.
        getClientAddresses();

        return view;
    }

    String addressesType = "";

    private void getClientAddresses()
	{
		// Credentials are read again on each call, not cached from an earlier load.
		phone        = AppSettings.getPhone();
		userId       = AppSettings.getUserId();
		sessionId    = AppSettings.getSessionId();
		addressesSubscriber = new Subscriber<HashMap<String, Object>>() {
			@Override
			public void onCompleted() {
				myAddressAdapter.notifyDataSetChanged();
				rlLoading.setVisibility(View.GONE);

				// An empty result hides the list and shows the no-recent-addresses text with its
				// icon above it.
				if (items.isEmpty()) {
				    tvEmpty.setText(R.string.address_screen_label_no_recent_addresses);
                    tvEmpty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_travels, 0, 0);
					tvEmpty.setVisibility(View.VISIBLE);
					lv.setVisibility(View.GONE);
				} else {
					tvEmpty.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onError(Throwable e) {
				// On failure only the loading indicator is hidden; items and the list's visibility
				// stay as they were.
				Toast.makeText(getContext(), "error " + e.getMessage(), Toast.LENGTH_SHORT).show();
				rlLoading.setVisibility(View.GONE);
			}

			@Override
			public void onNext(HashMap<String, Object> hashMap) {
				outputs = hashMap;
				// Clearing first makes each emission replace the list instead of adding to it.
				items.clear();
				for (HashMap.Entry<String, Object> stringObjectEntry : outputs.entrySet()) {
					// Only values that are ClientAddress are kept, so other entries in the reply
					// are skipped; their order follows HashMap iteration, which is unspecified.
					if (stringObjectEntry.getValue() instanceof ClientAddress) {
						items.add((ClientAddress) stringObjectEntry.getValue());
					}
				}

			}
		};

		rlLoading.setVisibility(View.VISIBLE);

		inputs.clear();
		inputs.put("UserId", userId);
		inputs.put("SessionId", sessionId);
		inputs.put("Phone", phone);

		// The request runs on the io scheduler, and its callbacks come back on the main thread
		// because they touch views.
		subscription = new GetClientAddressesRequest(inputs).GetClientAddressesData()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(addressesSubscriber);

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
	public void onDestroy()
	{
		super.onDestroy();
		// Cancels a request still in flight, so its callbacks do not touch the views of a
		// destroyed fragment.
		compositeSubscription.unsubscribe();
		compositeSubscription.clear();
	}
}
