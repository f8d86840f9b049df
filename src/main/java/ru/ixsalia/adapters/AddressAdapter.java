/*
 * Shows ClientAddress items as rows of street name and house number, with the favorite icon always
 * hidden. getView inflates addresses_item_3 only when it has no usable row view, keeps that row's
 * child views in a ViewHolder stored as the view's tag, and reuses both when the list passes the
 * view back; bindData then fills the row.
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

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.structures.ClientAddress;

public class AddressAdapter extends ArrayAdapter<ClientAddress> {
    private ArrayList<ClientAddress> list;
    private Context context;
    private AppSettings appSettings;

    public AddressAdapter(Context context, int textViewResourceId,
                          ArrayList<ClientAddress> list) {
        super(context, textViewResourceId, list);
        this.list = list;
        this.context = context;
        this.appSettings = new AppSettings(context);
    }



    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;
        // A recycled view without a tag has no holder to reuse, so it is treated like no view at
        // all and a fresh row is inflated.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.addresses_item_3, parent, false);
            viewHolder = new AddressAdapter.ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AddressAdapter.ViewHolder) convertView.getTag();
        }

        // Bind data
        ClientAddress clientAddress = getItem(position);
        bindData(position, viewHolder, clientAddress);

        return convertView;
    }

    private void bindData(final int position, final ViewHolder viewHolder, ClientAddress clientAddress) {

        // Street and house number are joined by one space, so an empty house number leaves a
        // trailing space.
        viewHolder.tvAddress.setText(list.get(position).getStreetName() + " " + list.get(position).getHomeNum());
        viewHolder.ivFavorite.setVisibility(View.GONE);
    }

    static class ViewHolder {
        ImageView ivFavorite;
        TextView tvAddress;

        ViewHolder(View convertView) {
            ivFavorite = (ImageView) convertView.findViewById(R.id.ivFavorite);
            tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
        }
    }
}
