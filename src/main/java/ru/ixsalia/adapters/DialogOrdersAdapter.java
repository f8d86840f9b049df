/*
 * Extends SimpleAdapter's usual binding of map values to views by tagging each row and filling its
 * address container with two fixed lines of text in the primary text color.
 */
package ru.ixsalia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import ru.ixsalia.R;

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

        // SimpleAdapter first binds the from keys to the to view ids, reusing convertView when one
        // is given.
        final View view = super.getView(position, convertView, parent);

        // The tag is the row's item id; SimpleAdapter returns the position as the id, so the tag
        // is a Long equal to position.
        view.setTag(getItemId(position));

        Map<String, ?> dataMap = results.get(position);

        // The address lines go into the row bound above; a reused row drops the lines it showed.
        LinearLayout linearLayoutAdress = (LinearLayout) view.findViewById(R.id.llDialogAdress);
        linearLayoutAdress.removeAllViews();

        TextView tv = new TextView(context);
        tv.setText("Первый проспект");
        tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
        linearLayoutAdress.addView(tv);

        tv = new TextView(context);
        tv.setText("Пулково - 1");
        tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
        linearLayoutAdress.addView(tv);

        return view;
    }
}
