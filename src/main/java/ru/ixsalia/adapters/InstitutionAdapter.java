/*
 * Lists ClientAddress items by institution name in addresses_item_3 rows, reusing
 * FavoriteAddressesAdapter's ViewHolder. When favorites are enabled, each row shows a favorite
 * icon read from AppSettings. Tapping the icon toggles the address in AppSettings, sets the item's
 * own favorite flag to match, and then redraws; the item stays in the list either way.
 */
package ru.ixsalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.structures.ClientAddress;

public class InstitutionAdapter extends ArrayAdapter<ClientAddress> {
    private ArrayList<ClientAddress> list;
    private Context context;
    private AppSettings appSettings;

    /**
     * When false, the icon is hidden and not clickable.
     */
    private boolean favoriteEnabled;

    public InstitutionAdapter(Context context, int textViewResourceId,
                              ArrayList<ClientAddress> list, boolean favoriteEnabled) {
        super(context, textViewResourceId, list);
        this.list = list;
        this.context = context;
        this.appSettings = new AppSettings(context);
        this.favoriteEnabled = favoriteEnabled;
    }



    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final FavoriteAddressesAdapter.ViewHolder viewHolder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.addresses_item_3, parent, false);
            viewHolder = new FavoriteAddressesAdapter.ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FavoriteAddressesAdapter.ViewHolder) convertView.getTag();
        }

        // Bind data
        ClientAddress clientAddress = getItem(position);
        bindData(position, viewHolder, clientAddress);

        return convertView;
    }

    private void bindData(final int position, final FavoriteAddressesAdapter.ViewHolder viewHolder, ClientAddress clientAddress) {

        // Only the institution name is shown, so an item without one gets empty row text.
        viewHolder.tvAddress.setText(list.get(position).getInstitutionInfo().getInstName());

        if(favoriteEnabled) {
            viewHolder.ivFavorite.setVisibility(View.VISIBLE);

            if(appSettings.isFavorite(list.get(position))) {
                viewHolder.ivFavorite.setImageDrawable(context.getResources().getDrawable( R.drawable.ic_fav_selected));
            } else {
                viewHolder.ivFavorite.setImageDrawable(context.getResources().getDrawable( R.drawable.ic_fav_empty));
            }
            viewHolder.ivFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // AppSettings decides the current state, and the item's flag is set to follow
                    // it rather than being read.
                    if (appSettings.isFavorite(list.get(position))) {
                        appSettings.removeFavoriteAddress(list.get(position));
                        list.get(position).setFavorite(false);
                    } else {
                        appSettings.addFavoriteAddress(list.get(position));
                        list.get(position).setFavorite(true);
                    }
                    // Rebinding reads isFavorite again, which swaps the icon to the new state.
                    notifyDataSetChanged();
                }
            });
        } else {
            viewHolder.ivFavorite.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the current items with the given ones; null is ignored and leaves the items as they
     * are. Because it takes a List, Java picks it over ArrayAdapter's Collection overload for List
     * arguments.
     */
    public void addAll(List<ClientAddress> items) {
        if (items == null)
            return;
        if (!super.isEmpty())
            super.clear();
        super.addAll(items);
    }
}
