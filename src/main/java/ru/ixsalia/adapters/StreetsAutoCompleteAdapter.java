/*
 * Supplies street suggestions through Filterable by passing the typed text to
 * GetStreetObjectsExtRequest2. The Filter's performFiltering blocks on that request and hands its
 * list to publishResults, which swaps it into mResults and refreshes the rows. getView then draws
 * each street, adding an institution name when one is present. cancelQuery lets the next filtering
 * pass skip the request.
 */
package ru.ixsalia.adapters;

import android.content.Context;
import android.text.TextUtils;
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
import ru.ixsalia.commands.GetStreetObjectsExtRequest2;
import ru.ixsalia.structures.ClientAddress;

import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class StreetsAutoCompleteAdapter extends BaseAdapter implements Filterable
{
    private static final int MAX_RESULTS = 10;
    private final Context mContext;
    private List<ClientAddress> mResults;


    /**
     * Set by cancelQuery, then read and reset inside performFiltering, which Filter runs on a
     * worker thread.
     */
    private boolean queryCancel = false;
    /**
     * Reused by findStreets, which clears and refills it for each query.
     */
    HashMap<String, Object> inputs = new HashMap<String, Object>();
    HashMap<String, Object> outputs = new HashMap<String, Object>();

    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    private Subscription subscription;

    private long userId;
    private long sessionId;

    Subscriber task1;

    public StreetsAutoCompleteAdapter(long userId, long sessionId, Context context)
    {
        mContext = context;
        this.userId = userId;
        this.sessionId = sessionId;
        mResults = new ArrayList<ClientAddress>();
    }

    public void cancelQuery()
    {
        queryCancel = true;
    }

    @Override
    public int getCount()
    {
        return mResults.size();
    }

    @Override
    public ClientAddress getItem(int position)
    {
        return mResults.get(position);
    }

    public ClientAddress getItem(String streetName)
    {
        // Uses a case-insensitive exact match on street name; when nothing matches, it returns a
        // new ClientAddress rather than null.
        for (ClientAddress streetObject : mResults) if (streetObject.getStreetName().toLowerCase().equals(streetName.toLowerCase())) return streetObject;
        return new ClientAddress();
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they change when mResults is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.addresses_item_1, parent, false);
        }

        ClientAddress streetObject = getItem(position);

        TextView tvPrimary = convertView.findViewById(R.id.tvPrimary);
        TextView tvSecondary = convertView.findViewById(R.id.tvSecondary);

        // The secondary line shows the trimmed institution name only when institution info exists
        // and its name is non-empty. Otherwise it is hidden, so a recycled row drops the old name.
        if (streetObject.getInstitutionInfo() != null && !TextUtils.isEmpty(streetObject.getInstitutionInfo().getInstName())) /*если это не обычный адрес*/
        {
            tvSecondary.setVisibility(View.VISIBLE);
            tvSecondary.setText(streetObject.getInstitutionInfo().getInstName().trim());
            tvPrimary.setText(streetObject.getStreetName());
        }
        else
        {
            tvSecondary.setVisibility(View.GONE);
            tvPrimary.setText(streetObject.getStreetName());
        }
        return convertView;
    }

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence partialName)
            {

                FilterResults filterResults = new FilterResults();
                // A null constraint and a cancelled pass both return results with count 0. A
                // cancelled pass clears the flag, so only one pass is skipped per cancelQuery
                // call.
                if (partialName != null)
                {
                    if (!queryCancel)
                    {
                        List<ClientAddress> streetObjects = findStreets(userId, sessionId, partialName.toString());
                        filterResults.values = streetObjects;
                        filterResults.count = streetObjects.size();
                    }
                    else
                    {
                        if (queryCancel) queryCancel = false;
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // On zero results, mResults keeps its previous list and the view is only
                // invalidated.
                if (results != null && results.count > 0)
                {
                    mResults = (List<ClientAddress>) results.values;
                    notifyDataSetChanged();
                }
                else
                {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private ArrayList<ClientAddress> findStreets(long userId, long sessionId, String partialName)
    {
        inputs.clear();
        inputs.put("UserId", userId);
        inputs.put("SessionId", sessionId);
        inputs.put("PartialName", partialName);

        GetStreetObjectsExtRequest2 req = new GetStreetObjectsExtRequest2(inputs);

        // Blocks the filtering thread until the observable emits its first list, or yields an
        // empty list if it completes without emitting one.
        return (ArrayList<ClientAddress>) req.GetStreetObjectsExtData().toBlocking().firstOrDefault(new ArrayList<>());
    }
}
