/*
 * Renders tariff rows from maps whose first key is a numeric tariff id and whose value is the
 * display name. getView reuses or inflates the row layout, fills the name and picks an icon from a
 * fixed set of ids. It colours the name with colorPrimary when the id equals the tariffId given at
 * construction, and with colorPrimary2 otherwise. The info icon only shows a short toast.
 */
package ru.ixsalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import ru.ixsalia.R;

public class TariffsAdapter extends SimpleAdapter {

    /**
     * Same list handed to the superclass, kept so getView can read the raw map for a position.
     */
    private List<? extends Map<String, ?>> results;
    private Context context;
    private long tariffId;

    public TariffsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, long tariffId) {
        super(context, data, resource, from, to);
        results = data;
        this.context = context;
        this.tariffId = tariffId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = super.getView(position, convertView, parent);
        view.setTag(getItemId(position));

        // the first key of an item is the tariff id, its value is the tariff name
        final Map<String, ?> tariff = results.get(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.tariff_item, null);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.tvTariffName);

        ImageView ivInfo = (ImageView) convertView.findViewById(R.id.ivInfo);
        final ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);

        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "информация о тарифе", Toast.LENGTH_SHORT).show();
            }
        });
        // Takes the key that comes first in the map's iteration order; with a single-entry map
        // that is its only key, so the text shown is that tariff's name.
        tvName.setText(tariff.get(tariff.keySet().toArray()[0].toString()).toString());

        // Ids "97" and "18" and any unmatched id all get the comfort icon; only 96, 110, 34 and 25
        // get a drawable of their own.
        switch (tariff.keySet().toArray()[0].toString()) {
            case "97":
                ivIcon.setImageResource(R.drawable.comfort);
                break;
            case "96":
                ivIcon.setImageResource(R.drawable.minivan);
                break;
            case "110":
                ivIcon.setImageResource(R.drawable.econom);
                break;
            case "34":
                ivIcon.setImageResource(R.drawable.business);
                break;
            case "18":
                ivIcon.setImageResource(R.drawable.comfort);
                break;
            case "25":
                ivIcon.setImageResource(R.drawable.nodrunkendriver);
                break;
            default:
                ivIcon.setImageResource(R.drawable.comfort);

        }
        // Long.valueOf parses the key and is unboxed for the comparison with the primitive
        // tariffId, so key "34" with tariffId 34 matches; a non-numeric key throws
        // NumberFormatException.
        if (Long.valueOf(tariff.keySet().toArray()[0].toString()) == tariffId) {
            tvName.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            tvName.setTextColor(context.getResources().getColor(R.color.colorPrimary2));
        }
        return convertView;
    }
}
