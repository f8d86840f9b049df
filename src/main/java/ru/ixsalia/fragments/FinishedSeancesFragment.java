/*
 * Loads the client's order history with OrderProgress "2", keeps the entries whose statusCode is
 * "1" or "14", and lists them with ClientHistoryAdapter. onViewCreated starts the load and shows
 * the refresh indicator, and pulling to refresh clears the list and loads again. The subscriber's
 * onCompleted passes the response to parseFinishedSeances, which fills data and switches between
 * the list and the no-orders text. The adapter and data fields outlive the view, so a recreated
 * view reuses them. Tapping a row opens DetailedHistoryActivity with that order's OrderId.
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
import java.util.Objects;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.DetailedHistoryActivity;
import ru.ixsalia.adapters.ClientHistoryAdapter;
import ru.ixsalia.commands.GetClientHistoryRequest;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FinishedSeancesFragment extends Fragment {

    private Subscriber historySubscriber;
    /**
     * Holds only the subscription of the most recent getHistory call; onDetach unsubscribes it.
     */
    private Subscription subscription;

    private final HashMap<String,Object> inputs = new HashMap<>();
    /**
     * Replaced, not filled, by onNext with the response map.
     */
    private HashMap<String,Object> outputs = new HashMap<>();

    /**
     * The filtered rows; the adapter is built on this list and gets it again through setData.
     */
    private final List<Map> data = new ArrayList<>();

    private SwipeRefreshLayout swipe;
    private TextView tvNoOrders;
    private ClientHistoryAdapter adapter;
    private ListView lvList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_canceled_seances, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvNoOrders = view.findViewById(R.id.tvNoOrders);
        tvNoOrders.setText(R.string.common_no_finished_orders);

        lvList = view.findViewById(R.id.lvList);
        // A view made again for this fragment shows the adapter it already has.
        lvList.setAdapter(adapter);

        swipe = view.findViewById(R.id.swipe);

        // Emptying data and notifying the adapter clears the rows at once while the new request
        // runs.
        swipe.setOnRefreshListener(() -> {
            data.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            getHistory();
            swipe.setRefreshing(true);
        });

        // Posted to the view's message queue, so the indicator is switched on after the current
        // layout work.
        swipe.post(() -> swipe.setRefreshing(true));

        getHistory();

        lvList.setOnItemClickListener((parent, view1, position, id) -> {
            // The OrderId is read from the adapter's row map and passed as a string extra.
            startActivity(new Intent(getActivity(), DetailedHistoryActivity.class)
                    .putExtra("OrderId", ((Map) adapter.getItem(position)).get("OrderId").toString()));
        });
    }

    private void getHistory() {
        historySubscriber = new Subscriber<HashMap<String, Object>>() {

            @Override
            public void onCompleted() {
                // The indicator is stopped on both completion and error.
                if (swipe.isRefreshing()) {
                    swipe.setRefreshing(false);
                }
                // A response without "code" shows an error toast; a code other than "1", or no
                // ClientHistory, leaves the screen as it is.
                if (outputs.containsKey("code")) {
                    if (Objects.requireNonNull(outputs.get("code")).toString().equals("1")
                            && outputs.containsKey("ClientHistory")) {

                        ArrayList<Map> responseData = (ArrayList<Map>) outputs.get("ClientHistory");
                        parseFinishedSeances(responseData);
                    }
                }else {
                    Toast.makeText(getActivity(), "Ошибка.", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(getContext(), "error " + e.getMessage(), Toast.LENGTH_SHORT).show();
                if (swipe.isRefreshing()) {
                    swipe.setRefreshing(false);
                }
            }

            @Override
            public void onNext(HashMap<String, Object> data) {
                outputs = data;
            }

        };

        inputs.clear();
        // The request is keyed by the stored user id and card number, and OrderProgress is fixed
        // at "2" for this screen.
        inputs.put("UserId", AppSettings.getUserId());
        inputs.put("CardNumber", AppSettings.getCardNumber());
        inputs.put("OrderProgress", "2");

        subscription = new GetClientHistoryRequest(inputs).GetClientHistoryData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(historySubscriber);
    }

    public void parseFinishedSeances(List<Map> responseData) {

        // data is emptied first, so each response replaces the rows rather than adding to them.
        if (!data.isEmpty()) {
            data.clear();
        }
        // An empty response skips the rest and leaves the views and adapter as they were.
        if (!responseData.isEmpty()) {
            for (Map map : responseData) {
                // statusCode is compared with equals against strings, so only "1" and "14" are
                // kept; entries with codes 1, 5 and 14 leave two rows.
                if (map.get("statusCode").equals("1") || map.get("statusCode").equals("14")) {
                    data.add(map);
                }
            }

            // Without an activity, as after detach, data is still filled but the views are not
            // touched.
            if (getActivity() != null) {
                if (data.isEmpty()) {
                    tvNoOrders.setVisibility(View.VISIBLE);
                    lvList.setVisibility(View.GONE);
                } else {
                    tvNoOrders.setVisibility(View.GONE);
                    lvList.setVisibility(View.VISIBLE);
                    // The adapter is created on the first non-empty result and reused after that.
                    if (adapter == null) {
                        adapter = new ClientHistoryAdapter(getActivity(), data);
                        lvList.setAdapter(adapter);
                    } else {
                        adapter.setData(data);
                    }
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, no callback of that request reaches the detached fragment.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
