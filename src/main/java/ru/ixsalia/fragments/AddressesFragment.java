/*
 * Shows addresses near a point and passes a tapped one to the host activity through
 * OnItemListener. The point comes from the Lat and Lon arguments or a fixed default; onCreateView
 * starts GetNearAddressesRequest at once, which fetches on an IO thread and delivers on the main
 * thread. onNext rebuilds items from every ClientAddress value in the reply, and onCompleted
 * redraws the list and hides the loading panel. The request stays in compositeSubscription until
 * onDestroy cancels it.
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

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.adapters.AddressAdapter;
import ru.ixsalia.structures.ClientAddress;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class AddressesFragment extends Fragment {
    private Subscription subscription;

	/**
	 * Implemented by the host activity; onAttach stores it in mCallback when the activity
	 * implements it.
	 */
	public interface OnItemListener {
		public void onArticleSelected(ClientAddress article);
	}

	OnItemListener mCallback;
	private AddressAdapter myAddressAdapter;
	Subscriber nearAddressesSubscriber;
	private RelativeLayout rlLoading;

	LatLng point;
	/**
	 * Backing list of the adapter, rebuilt in onNext and read by position on item clicks.
	 */
	private ArrayList<ClientAddress> items = new ArrayList<>();
	HashMap<String, Object> inputs = new HashMap<>();
	HashMap<String, Object> outputs = new HashMap<>();

	private CompositeSubscription compositeSubscription = new CompositeSubscription();

	private ListView lv;

	private long UserId = 0;

	private AppSettings appSettings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_adresses, container,
				false);
		appSettings = new AppSettings(getContext());
		UserId = AppSettings.getUserId();
		Bundle bundle = this.getArguments();
		// Default point, replaced when arguments exist; each coordinate falls back to the same
		// default on its own, so a bundle holding only Lat keeps the default longitude.
		point = new LatLng(59.939289, 30.316112);

		if (bundle != null) {
			point = new LatLng(bundle.getDouble("Lat", 59.939289),
					bundle.getDouble("Lon", 30.316112));
		}
		myAddressAdapter = new AddressAdapter(getContext(),
				R.layout.addresses_item_3, items);

		rlLoading = (RelativeLayout) view.findViewById(R.id.rlLoading);
		rlLoading.setVisibility(View.VISIBLE);

		lv = (ListView) view.findViewById(R.id.lv);
		lv.setAdapter(myAddressAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {

						ClientAddress address = items.get(position);

						mCallback.onArticleSelected(address);

					}
				});

		GetNearAddressesRequest();

		return view;
	}

    private void GetNearAddressesRequest() {
        nearAddressesSubscriber = new Subscriber<HashMap<String, Object>>() {

            @Override
            public void onCompleted() {
                myAddressAdapter.notifyDataSetChanged();
                rlLoading.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(getContext(), "error " + e.getMessage(), Toast.LENGTH_SHORT).show();
                rlLoading.setVisibility(View.GONE);

            }

            @Override
            public void onNext(HashMap<String, Object> reply) {
                // Every value in the reply that is a ClientAddress becomes a row and other entries
                // are skipped; row order follows the reply map's iteration order, which HashMap
                // does not fix.
                outputs = reply;
                items.clear();
                Set set = reply.entrySet();
                Iterator i = set.iterator();
                while (i.hasNext()) {
                    Map.Entry me = (Map.Entry) i.next();
                    if (me.getValue() instanceof ClientAddress) {
                        items.add((ClientAddress)me.getValue());
                    }
                }
            }
        };
        inputs.clear();
        inputs.put("UserId", UserId);
        // Coordinates are sent as strings, while UserId goes as the long read from settings.
        inputs.put("Lat", String.valueOf(point.latitude));
        inputs.put("Lon", String.valueOf(point.longitude));

        ru.ixsalia.commands.GetNearAddressesRequest task = new ru.ixsalia.commands.GetNearAddressesRequest(
                inputs);

        subscription = task.GetNearAddressesData().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(nearAddressesSubscriber);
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


	/**
	 * Cancels a request still pending so its callbacks no longer reach this fragment's views after
	 * it is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		compositeSubscription.unsubscribe();
		compositeSubscription.clear();

	}
}
