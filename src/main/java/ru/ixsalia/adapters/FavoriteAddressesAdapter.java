/*
 * Lists ClientAddress items as rows that show the institution name or, when it is empty, the
 * street and house number, with an icon showing whether AppSettings holds the address as a
 * favorite. Rows reuse a ViewHolder kept as the view's tag. When removal is allowed, tapping the
 * icon toggles the favorite in AppSettings and then reloads the whole list from AppSettings'
 * favorite addresses, so an address taken out of favorites drops out of the list.
 */
package ru.ixsalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.structures.ClientAddress;

public class FavoriteAddressesAdapter extends ArrayAdapter<ClientAddress> {
    private ArrayList<ClientAddress> list;
    private Context context;
    private AppSettings appSettings;
    /**
     * When false, the icon is hidden and no click handler is set, so the list cannot be changed
     * from its rows.
     */
    private boolean canRemove;

    public FavoriteAddressesAdapter(Context context, int textViewResourceId,
                                    ArrayList<ClientAddress> list, boolean canRemove) {
        super(context, textViewResourceId, list);
        this.list = list;
        this.context = context;
        this.appSettings = new AppSettings(context);
        this.canRemove = canRemove;
    }



    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.addresses_item_3, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Bind data
        ClientAddress clientAddress = getItem(position);
        bindData(position, viewHolder, clientAddress);

        return convertView;
    }

    private void bindData(final int position, final ViewHolder viewHolder, ClientAddress clientAddress) {

        if(!list.get(position).getInstitutionInfo().getInstName().isEmpty()) {
            viewHolder.tvAddress.setText(list.get(position).getInstitutionInfo().getInstName());
        } else {
            viewHolder.tvAddress.setText(list.get(position).getStreetName() + " " + list.get(position).getHomeNum());
        }

        // The icon is picked from AppSettings on every bind, not from a flag on the item.
        if(appSettings.isFavorite(list.get(position))) {
            viewHolder.ivFavorite.setImageDrawable(context.getResources().getDrawable( R.drawable.ic_fav_selected));
        } else {
            viewHolder.ivFavorite.setImageDrawable(context.getResources().getDrawable( R.drawable.ic_fav_empty));
        }

        if(canRemove) {
            viewHolder.ivFavorite.setVisibility(View.VISIBLE);
            // The listener keeps the position from this bind and is replaced each time the row is
            // bound again.
            viewHolder.ivFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(appSettings.isFavorite(list.get(position))) {
                        appSettings.removeFavoriteAddress(list.get(position));
                    } else {
                        appSettings.addFavoriteAddress(list.get(position));
                    }
                    // clear and addAll replace the items with the stored favorites; if that call
                    // returns null, the overridden addAll ignores it and the list stays empty
                    // after clear.
                    clear();
                    addAll(appSettings.getFavoriteAddresses());
                    notifyDataSetChanged();
                }
            });
        } else {
            viewHolder.ivFavorite.setVisibility(View.GONE);
        }
    }

    /**
     * A null list is ignored and the current items stay; otherwise the current items are removed
     * first, so this replaces the items rather than appending to them.
     */
    public void addAll(List<ClientAddress> items) {
        if (items == null)
            return;
        if (!super.isEmpty())
            super.clear();
        super.addAll(items);
    }


    /**
     * Holds the icon and text views of one addresses_item_3 row; InstitutionAdapter reuses it for
     * the same layout.
     */
    static class ViewHolder {
        ImageView ivFavorite;
        TextView tvAddress;

        ViewHolder(View convertView) {
            ivFavorite = (ImageView) convertView.findViewById(R.id.ivFavorite);
            tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
        }
    }
}
