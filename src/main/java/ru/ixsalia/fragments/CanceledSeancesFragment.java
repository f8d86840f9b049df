/*
 * Lists the client's cancelled orders: getHistory requests history with OrderProgress "3" on an IO
 * thread, the subscriber stores the reply in outputs on the main thread, and onCompleted passes a
 * non-empty ClientHistory to parseCanceledSeances, which keeps status codes 5, 6 and 7.
 * Pull-to-refresh clears the rows and loads again, and tapping a row opens DetailedHistoryActivity
 * for that order. Only the latest request is held, and onDetach cancels it.
 */
package ru.ixsalia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.DetailedHistoryActivity;
import ru.ixsalia.adapters.ClientHistoryAdapter;
import ru.ixsalia.commands.GetClientHistoryRequest;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CanceledSeancesFragment extends Fragment {

	private ListView lvList;
	private SwipeRefreshLayout swipe;
	private TextView tvNoOrders;
	private List<Map> data = new ArrayList<Map>();
	private ClientHistoryAdapter adapter;
	private AppSettings appSettings;
	private Subscriber historySubscriber;
	private HashMap<String, Object> inputs = new HashMap<>();
	private HashMap<String, Object> outputs = new HashMap<>();
	private AppSettings settings;
	private Subscription subscription;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_canceled_seances, container,
				false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		appSettings = new AppSettings(getContext());
		settings = new AppSettings(getActivity());

		tvNoOrders = (TextView) view.findViewById(R.id.tvNoOrders);
		tvNoOrders.setText(R.string.common_no_canceled_orders);

		lvList = (ListView) view.findViewById(R.id.lvList);
		// A view made again for this fragment shows the adapter it already has.
		lvList.setAdapter(adapter);
		swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
		// Clears rows and redraws before the new request so old orders do not stay visible;
		// onCompleted or onError turns the spinner off.
		swipe.setOnRefreshListener(() -> {
            data.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            getHistory();
            swipe.setRefreshing(true);
        });

		swipe.post(() -> swipe.setRefreshing(true));
		getHistory();
		// Rows exist only after parseCanceledSeances has built and attached the adapter, so a
		// click always finds it.
		lvList.setOnItemClickListener((parent, view1, position, id) ->
                        startActivity(new Intent(getActivity(), DetailedHistoryActivity.class)
                                .putExtra("OrderId", ((Map) adapter.getItem(position)).get("OrderId").toString())));

	}

    /**
     * Each call replaces historySubscriber and subscription, so only the latest request is held
     * and cancelled in onDetach.
     */
    private void  getHistory() {
        // onNext replaces outputs with the reply itself and onCompleted reads it. A reply without
        // code shows an error toast, and code "1" with an empty or missing ClientHistory changes
        // nothing on screen, so after a refresh the cleared list stays empty and the no-orders
        // text keeps its earlier visibility.
        historySubscriber = new Subscriber<HashMap<String, Object>>() {

            @Override
            public void onCompleted() {
                if (swipe.isRefreshing()) {
                    swipe.setRefreshing(false);
                }
                if (outputs.containsKey("code")) {
                    if (outputs.get("code").toString().equals("1")) {
                        if (outputs.containsKey("ClientHistory")) {
                            List<Map> ClientHistory = (ArrayList<Map>) outputs
                                    .get("ClientHistory");
                            if (!ClientHistory.isEmpty()) {
                                parseCanceledSeances(ClientHistory);
                            }

                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Ошибка.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (swipe.isRefreshing()) {
                    swipe.setRefreshing(false);
                }
                Toast.makeText(getContext(), "error " + e.getMessage(), Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onNext(HashMap<String, Object> reply) {
                outputs = reply;
            }
        };
        inputs.clear();
        new AppSettings(getActivity());
        inputs.put("UserId", AppSettings.getUserId());
        inputs.put("CardNumber", AppSettings.getCardNumber());
        // The value sent here is "3", where the active-orders list sends "1".
        inputs.put("OrderProgress", "3");

        GetClientHistoryRequest task = new GetClientHistoryRequest(
                inputs);
        subscription = task.GetClientHistoryData()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(historySubscriber);

    }

	/**
	 * парсим номера заказов
	 */
	public void parseCanceledSeances(List<Map> ClientHistory) {
		// Replaces the list contents so reloads do not duplicate; for example a reply with codes
		// 5, 2 and 7 leaves two rows.
		data.clear();
		for (Map order : ClientHistory) {
			if (order.get("statusCode").equals("5")
					|| order.get("statusCode").equals("6")
					|| order.get("statusCode").equals("7")) {
				data.add(order);
			}
		}
		// View updates need an attached activity for the adapter; when detached only data changes.
		if (getActivity() != null) {
			if (data.isEmpty()) {
				tvNoOrders.setVisibility(View.VISIBLE);
				lvList.setVisibility(View.GONE);
			} else {
				tvNoOrders.setVisibility(View.GONE);
				lvList.setVisibility(View.VISIBLE);
				// The first non-empty result builds and attaches the adapter; later results go
				// through setData.
				if (adapter == null) {
					adapter = new ClientHistoryAdapter(getActivity(), data);
					lvList.setAdapter(adapter);

				} else {
					adapter.setData(data);
				}
			}
		}
	}

	@Override
	public void onDetach() {

		super.onDetach();
		// The check skips a request that has already ended or been cancelled.
		if(subscription != null){
			if(!subscription.isUnsubscribed()) subscription.unsubscribe();
		}
	}
}
