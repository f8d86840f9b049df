package ru.ixsalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import ru.ixsalia.R;

/**
 * SimpleAdapter for the orders dialog. Rows come from dialog_orders_item, and address lines go
 * into llDialogAdress.
 */
public class DialogOrdersAdapter extends SimpleAdapter {

    private List<? extends Map<String, ?>> results;
    private Context context;

    public DialogOrdersAdapter(Context context,
            List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.results = data;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View view = super.getView(position, convertView, parent);

        // SimpleAdapter uses the position as item id, so the tag holds the row position as a Long.
        view.setTag(getItemId(position));

        // Row data from the list passed to the constructor, indexed like the adapter itself.
        Map<String, ?> dataMap = results.get(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dialog_orders_item, null);
        }

        LinearLayout linearLayoutAdress = (LinearLayout) convertView.findViewById(R.id.llDialogAdress);

        TextView tv = new TextView(context);
        tv.setText("Первый проспект");
        tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
        linearLayoutAdress.addView(tv);

        tv = new TextView(context);
        tv.setText("Пулково - 1");
        tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
        linearLayoutAdress.addView(tv);

        return convertView;
    }
}
