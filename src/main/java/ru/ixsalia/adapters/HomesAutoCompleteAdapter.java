/*
 * Supplies house suggestions for an auto-complete field. The filter sends the typed text, with the
 * user and session ids and the street given to setStreetId, through GetHomeObjectsRequest2 and
 * waits for the list of strings it returns. performFiltering makes that blocking call off the UI
 * thread, and publishResults swaps in the shown list on it. setStreetId needs to be called with a
 * numeric id before filtering starts; an empty id gives no suggestions.
 */
package ru.ixsalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.ixsalia.R;
import ru.ixsalia.commands.GetHomeObjectsRequest2;

import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class HomesAutoCompleteAdapter extends BaseAdapter implements Filterable {

    private static final int MAX_RESULTS = 10;
    private final Context context;

    /**
     * Only ever replaced as a whole by publishResults and never edited in place; getCount and
     * getView read it.
     */
    private List<String> mResults;

    private String streetId;

    /**
     * Request parameters reused across calls, cleared and refilled on each findHomes call.
     */
    HashMap<String, Object> inputs = new HashMap<>();

    HashMap<String, Object> outputs = new HashMap<>();


    Subscriber task1;
    private Subscription subscription;
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    private long userId;
    private long sessionId;

    public HomesAutoCompleteAdapter(long userId, long sessionId, Context context) {
        this.context = context;
        this.userId = userId;
        this.sessionId = sessionId;
        mResults = new ArrayList<>();
    }

    public void setStreetId(String streetId) {
        this.streetId = streetId;
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public String getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.addresses_item_2, parent, false);
        }
        String itemAddress = getItem(position);
        ((TextView) convertView.findViewById(R.id.tvAddress)).setText(itemAddress);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // Skips the request when the only current suggestion equals the typed text, as
                // after picking that suggestion; the empty results then leave mResults unchanged.
                // A null constraint also gives empty results.
                if((mResults.size() != 1) || constraint == null || !mResults.get(0).equals(constraint.toString())) {
                    if (constraint != null) {
                        ArrayList<String> homes = findHomes(userId, sessionId,
                                constraint.toString());
                        filterResults.values = homes;
                        filterResults.count = homes.size();
                    }
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // More than one result replaces the list and redraws it; exactly one replaces it
                // and invalidates the data; none keeps the old list and invalidates, so a skipped
                // request leaves the picked suggestion in place.
                if (results != null && results.count > 1) {
                    mResults = (List<String>) results.values;
                    notifyDataSetChanged();
                } else if(results != null && results.count == 1) {
                    mResults = (List<String>) results.values;
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private ArrayList<String> findHomes(long userId, long sessionId, String partialName) {
        inputs.clear();
        inputs.put("UserId",userId);
        inputs.put("SessionId",sessionId);
        inputs.put("PartialName", partialName);
        // With no street, no request is made; otherwise the street id is parsed as a long, so "12"
        // becomes 12L.
        if(!streetId.isEmpty()) {
            inputs.put("StreetObjectId", Long.valueOf(streetId));
            GetHomeObjectsRequest2 getHomesTask = new GetHomeObjectsRequest2(inputs);

            // toBlocking waits for the first emitted list, or gives an empty list if the stream
            // completes without one; an error from the stream is thrown here.
            return (ArrayList<String>) getHomesTask.GetHomeObjectsData().toBlocking().firstOrDefault(new ArrayList<>());
        } else {
            return new ArrayList<>();
        }
    }
}
