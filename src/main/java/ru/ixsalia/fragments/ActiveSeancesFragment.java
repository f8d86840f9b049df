/*
 * Lists the client's current orders. loadHistory asks GetClientHistoryRequest for history with
 * OrderProgress "1" on an IO thread and gets the reply on the main thread, and parseActiveSeances
 * keeps only orders whose statusCode is in the active set before handing them to a
 * ClientHistoryAdapter. The swipe spinner marks a load in progress and is cleared by onCompleted
 * or onError. Each request is held in pauseResumeSubscriptions, which onPause cancels and onResume
 * replaces, reloading when the settings flag asks or a spinner left running shows a load was cut
 * off. Tapping a row opens the screen openActiveOrder picks from the order's status.
 */
package ru.ixsalia.fragments;

import android.app.Activity;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.CarActivity;
import ru.ixsalia.activities.CarActivityMode;
import ru.ixsalia.activities.DetailedHistoryActivity;
import ru.ixsalia.activities.MainActivity;
import ru.ixsalia.activities.SearchAutoActivity;
import ru.ixsalia.adapters.ClientHistoryAdapter;
import ru.ixsalia.commands.GetClientHistoryRequest;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ActiveSeancesFragment extends Fragment {
    /**
     * Status codes that route an order in openActiveOrder; together the four lists hold the same
     * eight codes that parseActiveSeances keeps, so a code added here must also be added there to
     * reach the list.
     */
    public static final List<String> SEARCH_AUTO_STATUSES = Arrays.asList("8", "12", "18");
    public static final List<String> CAR_RIDES_STATUSES = Arrays.asList("2", "11");
    public static final List<String> CAR_WAITS_STATUSES = Arrays.asList("3", "9");
    public static final List<String> CAR_ON_THE_WAY_STATUSES = Arrays.asList("4");


	private ListView lvList;
	private SwipeRefreshLayout swipe;
	private FloatingActionButton fabOrder;
	private TextView tvNoOrders;
	/**
	 * Orders shown in the list; the adapter is built on this list, and row clicks index into it by
	 * position.
	 */
	private List<Map> data = new ArrayList<Map>();
	private ClientHistoryAdapter adapter;
	private AppSettings appSettings;
	private CompositeSubscription pauseResumeSubscriptions = new CompositeSubscription();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_active_seances, container,
				false);
	}

	@Override
	public void onViewCreated(final View view,
			Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		appSettings = new AppSettings(getContext());

		tvNoOrders = (TextView) view.findViewById(R.id.tvNoOrders);
		lvList = (ListView) view.findViewById(R.id.lvList);
		fabOrder = (FloatingActionButton) view.findViewById(R.id.fabOrder);
		swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
		// Pull-to-refresh empties the list and redraws at once so stale rows are not shown, then
		// starts a new load; the spinner is turned off in the subscriber's onCompleted or onError.
		swipe.setOnRefreshListener(() -> {
          data.clear();

          if (adapter != null) {
              adapter.notifyDataSetChanged();
          }

          loadHistory();
          swipe.setRefreshing(true);
      });

		fabOrder.setOnClickListener(v -> {
           Activity activity = getActivity();
           if (activity instanceof MainActivity) {
               ((MainActivity) activity).onNewOrderPressed();
           }
       });

		// Posted so the spinner is set after the view is laid out, while the load itself starts at
		// once.
		swipe.post(() -> swipe.setRefreshing(true));
		loadHistory();

		lvList.setOnItemClickListener((parent, view1, position, id) -> openActiveOrder(getActivity(), data.get(position)));
		// A view made again for this fragment shows the adapter it already has.
		lvList.setAdapter(adapter);
	}

    /**
     * Chooses a screen from the order's statusCode: search codes open SearchAutoActivity only when
     * DistributeNow is true, ride, wait and on-the-way codes open CarActivity in the matching
     * mode, and anything else opens DetailedHistoryActivity marked active. For example "12" with
     * DistributeNow "1" opens the search screen, while "12" with no DistributeNow key matches none
     * of the car lists and opens the detailed history. The order must hold OrderId and statusCode.
     */
    public static void openActiveOrder(Activity activity, Map order) {
        String orderId = order.get("OrderId").toString();
        boolean isDistributeNow = false;
        if (order.containsKey("DistributeNow")) {
            String distributeNowStr = order.get("DistributeNow").toString();
            // DistributeNow counts as true for "true" in any letter case or for "1";
            // Boolean.valueOf gives false for "1", so that case is checked separately.
            isDistributeNow = Boolean.valueOf(distributeNowStr) || "1".equals(distributeNowStr);
        }

        String orderStatusCode = order.get("statusCode").toString();
        if (SEARCH_AUTO_STATUSES.contains(orderStatusCode) && isDistributeNow) {
            activity.startActivity(SearchAutoActivity.createIntent(
                    activity, orderId));
            return;
        }

        CarActivityMode carActivityMode = null;
        if (CAR_RIDES_STATUSES.contains(orderStatusCode)) {
            carActivityMode = CarActivityMode.CAR_RIDES;
        } else if (CAR_WAITS_STATUSES.contains(orderStatusCode)) {
            carActivityMode = CarActivityMode.CAR_WAITS;
        } else if (CAR_ON_THE_WAY_STATUSES.contains(orderStatusCode)) {
            carActivityMode = CarActivityMode.CAR_ON_THE_WAY;
        }

        if (carActivityMode == null) {
            activity.startActivity(
                    new Intent(activity, DetailedHistoryActivity.class)
                            .putExtra("OrderId", orderId)
                            .putExtra("active", true));
            return;
        }

        activity.startActivity(CarActivity.createIntent(activity, carActivityMode, orderId));
    }

	/**
	 * парсим номера заказов
	 */
	public void parseActiveSeances(List<Map> ClientHistory) {
		// Replaces rather than appends, so each reload starts from the filtered reply alone.
		data.clear();
		for (Map order : ClientHistory) {
			if (order.get("statusCode").equals("8")
                    || order.get("statusCode").equals("2")
                    || order.get("statusCode").equals("3")
                    || order.get("statusCode").equals("4")
                    || order.get("statusCode").equals("9")
                    || order.get("statusCode").equals("11")
                    || order.get("statusCode").equals("12")
                    || order.get("statusCode").equals("18")) {
				data.add(order);
			}
		}
		// Skipped once the fragment is detached, because the adapter needs an activity; data is
		// still updated.
		if (getActivity() != null) {
			if (data.isEmpty()) {
				tvNoOrders.setVisibility(View.VISIBLE);
				lvList.setVisibility(View.GONE);
			} else {
				tvNoOrders.setVisibility(View.GONE);
				lvList.setVisibility(View.VISIBLE);
				// The adapter is made on the first non-empty result and reused afterwards through
				// setData.
				if (adapter == null) {
					adapter = new ClientHistoryAdapter(getActivity(), data);
					lvList.setAdapter(adapter);

				} else {
					adapter.setData(data);
				}
			}
		}
	}

	/**
	 * onNext copies the reply into outputs and onCompleted reads it: only code "1" with a
	 * non-empty ClientHistory reaches parseActiveSeances, so an empty history leaves the list
	 * views' visibility unchanged, while a reply without code shows an error toast.
	 */
	private void loadHistory() {
        HashMap<String, Object> inputs = new HashMap<>();
        HashMap<String, Object> outputs = new HashMap<>();

        Subscriber historySubscriber = new Subscriber<HashMap<String, Object>>() {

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
                                parseActiveSeances(ClientHistory);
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
                // Cleared first so keys from an earlier emission cannot linger in outputs.
                outputs.clear();
                outputs.putAll(reply);
            }
        };
        inputs.clear();

        inputs.put("UserId", AppSettings.getUserId());
        inputs.put("CardNumber", AppSettings.getCardNumber());
        inputs.put("OrderProgress", "1");

        Subscription subscription = new GetClientHistoryRequest(inputs).GetClientHistoryData()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(historySubscriber);

		// Held so onPause can cancel a request still running when the fragment is paused.
		pauseResumeSubscriptions.add(subscription);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fresh container is needed once onPause has unsubscribed the old one, because an
		// unsubscribed CompositeSubscription cancels anything added to it later. The first resume
		// keeps the container that holds the load started in onViewCreated.
		if (pauseResumeSubscriptions.isUnsubscribed()) {
			pauseResumeSubscriptions = new CompositeSubscription();
		}

		// refresh data when app in foreground, or load again what onPause cut off (the spinner
		// still turns)
		if (!isHidden() && (AppSettings.isRefreshHistory() || swipe.isRefreshing())) {
			AppSettings.setShouldRefreshHistory(false);

			swipe.post(new Runnable() {

				@Override
				public void run() {
					swipe.setRefreshing(true);
				}
			});

			data.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			loadHistory();
		}
	}

	@Override
	public void onPause() {
		// Cancels every held request but leaves the spinner as it was, which onResume reads as a
		// sign to load again.
		if (pauseResumeSubscriptions != null)
			pauseResumeSubscriptions.unsubscribe();
		super.onPause();
	}
}
