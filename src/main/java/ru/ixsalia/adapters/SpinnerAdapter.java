/*
 * Feeds a Spinner with addresses: the closed spinner shows an empty layout, and each dropdown row
 * shows the address and its distance in kilometres. Rows whose type is "t" use a layout with a
 * separate name line; all others use a two-line address layout.
 */
package ru.ixsalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

import ru.ixsalia.R;
import ru.ixsalia.structures.ClientAddress;

public class SpinnerAdapter extends ArrayAdapter<ClientAddress> {

    /**
     * Replaced in the constructor by the list passed in, which the dropdown rows read by position.
     */
    ArrayList<ClientAddress> list = new ArrayList<>();

    public SpinnerAdapter(Context context, int textViewResourceId,
                          ArrayList<ClientAddress> objects) {
        super(context, textViewResourceId, objects);
        list = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        return getCustomDropDownView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomDropDownView(int position, View convertView, ViewGroup parent) {

        View row;

        // Each dropdown row is inflated fresh; convertView is not reused.
        if (list.get(position).type.equals("t")) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.drop_down_item_1, parent, false);
            TextView tvName = (TextView) row.findViewById(R.id.tvName);
            TextView tvAddress = (TextView) row.findViewById(R.id.tvAddress);
            TextView tvDistance = (TextView) row.findViewById(R.id.tvDistance);

            tvName.setText(list.get(position).getStreetName());
            // The address line is set only when a house number exists; otherwise it keeps whatever
            // the freshly inflated layout defines.
            if (!list.get(position).getHomeNum().isEmpty()) {
                tvAddress.setText(list.get(position).getStreetName() + " " + list.get(position).getHomeNum());
            }
            // Distance is divided by 1000, rounded half up to two decimals, then printed as a
            // float, so 2500 becomes "2.5 км" and 1234 becomes "1.23 км".
            float distanceKm = BigDecimal.valueOf((float) (list.get(position).getDistance() / 1000.0)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            tvDistance.setText(distanceKm + " км");
        } else {
            row = LayoutInflater.from(getContext()).inflate(R.layout.drop_down_item_2, parent, false);
            TextView tvAddress = (TextView) row.findViewById(R.id.tvAddress);
            TextView tvDistance = (TextView) row.findViewById(R.id.tvDistance);

            tvAddress.setText(list.get(position).getStreetName() + " " + list.get(position).getHomeNum());
            float distanceKm = BigDecimal.valueOf((float) (list.get(position).getDistance() / 1000.0)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            tvDistance.setText(distanceKm + " км");
        }

        return row;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // The closed spinner reuses one empty layout for every position, so the selected item
            // is never drawn there.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.empty_view, parent, false);
        }

        return convertView;
    }
}
