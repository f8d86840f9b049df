/*
 * Renders order settings as an expandable list whose groups and children are maps read by key.
 * Each group's "type", from 1 to 4, picks its header, icon and summary text, and each child's map
 * decides that child row's layout and content. Group type 3 counts how many of its children have
 * "checked" equal to "1", while child rows of type 3 show a switch set from that same key. Ids
 * come from the maps' hash codes.
 */
package ru.ixsalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Map;

import ru.ixsalia.R;
import ru.ixsalia.interfaces.SetupCBPressedListener;

public class SetupOrderListAdapter extends SimpleExpandableListAdapter {

    private Context context;
    private List<? extends Map<String, ?>> groupsData;
    private List<? extends List<? extends Map<String, ?>>> childData;
    private SetupCBPressedListener listener;
    private LayoutInflater inflater;


    public SetupOrderListAdapter(Context context, List<? extends Map<String, ?>> groupData, int expandedGroupLayout, String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData, int childLayout, String[] childFrom, int[] childTo) {
        super(context, groupData, expandedGroupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
        // Kept so the overrides below read the caller's lists directly.
        this.groupsData = groupData;
        this.childData = childData;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public void setupCBListener(SetupCBPressedListener listener) {
        this.listener = listener;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Map hash codes are computed from their entries, so the id changes whenever a child's
        // contents change, and two children with equal contents share an id.
        return childData.get(groupPosition).get(childPosition).hashCode();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childData.get(groupPosition).get(childPosition);
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Each child map needs a non-null "type", and types 1 to 4 also read "text".
        final Map item = childData.get(groupPosition).get(childPosition);
        final View root;

        // convertView is not reused. A new row is inflated on every call: the switch layout for
        // type 3 and the plain layout for any other type.
        if (item.get("type").toString().equals("3")) {
            // Тип дочернего элемента - переключатель
            root = inflater.inflate(R.layout.setup_order_item2, null);
        } else {
            root = inflater.inflate(R.layout.setup_order_item1, null);
        }

        // Заполняем данные
        switch (item.get("type").toString()) {
            case "1":
                TextView tv = (TextView) root.findViewById(R.id.tvSetup1);
                tv.setText(item.get("text").toString());
                break;
            case "2":
                tv = (TextView) root.findViewById(R.id.tvSetup1);
                tv.setText(item.get("text").toString());
                break;
            case "3":
                setUpItem3(root, item, childPosition);
                break;
            case "4":
                tv = (TextView) root.findViewById(R.id.tvSetup1);
                tv.setText(item.get("text").toString());
                break;
        }

        return root;
    }

    private void setUpItem3(View v, final Map item, final int childPosition) {

        TextView tv = (TextView) v.findViewById(R.id.tvSetupText2);
        tv.setText(item.get("text").toString());

        Switch box = (Switch) v.findViewById(R.id.cbSetupCheck);

        // Only the string "0" leaves the switch off; any other value, such as "1" or "2", turns it
        // on. "checked" must be present, since toString is called on it.
        if (item.get("checked").toString().equals("0")) {
            box.setChecked(false);
        } else {
            box.setChecked(true);
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childData.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupsData.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupsData.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Uses the same hash-code scheme as getChildId, applied to the group map.
        return groupsData.get(groupPosition).hashCode();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {

        Map groupData = groupsData.get(groupPosition);

        // Group rows reuse the passed view when present, unlike child rows.
        if (view == null) {
            view = inflater.inflate(R.layout.setup_order_group, null);
        }

        ImageView ivIndicator = (ImageView) view.findViewById(R.id.ivIndicator);
        ImageView ivSetupIcon = (ImageView) view.findViewById(R.id.ivSetupIcon);
        TextView tvSetupHeader = (TextView) view.findViewById(R.id.tvSetupHeader);
        TextView tvText = (TextView) view.findViewById(R.id.tvSetupText);
        TextView tvTextDetails = (TextView) view.findViewById(R.id.tvSetupTextDetails);


        context.getResources().getColor(R.color.colorSecondaryText);
        if (isExpanded) {
            ivIndicator.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_up_primary_24dp));
        } else {
            ivIndicator.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_down_primary_24dp));
        }

        // The arrow shows only when the group has more than one child. With a single child it
        // stays INVISIBLE and keeps its space.
        ivIndicator.setVisibility(childData.get(groupPosition).size() > 1 ? View.VISIBLE : View.INVISIBLE);

        boolean isUseTextDetails = false;

        switch (groupData.get("type").toString()) {
            case "1":
                tvSetupHeader.setText("Время");
                tvText.setText(groupData.get("text").toString());

                // Details appear only for a collapsed time group that has a "text_details" entry.
                // The entry is cast to CharSequence, so a spanned value keeps its styling.
                if (groupData.containsKey("text_details")) {
                    isUseTextDetails = !isExpanded;
                    tvTextDetails.setText((CharSequence) groupData.get("text_details"), TextView.BufferType.SPANNABLE);
                }
                ivSetupIcon.setImageResource(R.drawable.ic_time_red);
                break;
            case "2":
                tvSetupHeader.setText("Тариф");
                tvText.setText(groupData.get("text").toString());
                ivSetupIcon.setImageResource(R.drawable.ic_tariff_red);
                break;
            case "3":
                tvSetupHeader.setText("Опции");
                tvText.setText(groupData.get("text").toString());
                int checked_count = 0;

                List<? extends Map<String, ?>> list = childData.get(groupPosition);
                // String.valueOf turns a missing "checked" into "null", so such children count as
                // unchecked instead of throwing. For example, children checked "1", "0" and "1"
                // give "Выбрано: 2", which replaces the "text" set just above.
                for (Map m : list) {
                    if ("1".equals(String.valueOf(m.get("checked")))) {
                        checked_count++;
                    }
                }

                tvText.setText(checked_count == 0 ? "Не выбрано" : "Выбрано: " + checked_count);

                ivSetupIcon.setImageResource(R.drawable.ic_options_red);
                break;

            case "4":
                tvSetupHeader.setText("Способ оплаты");
                tvText.setText(groupData.get("text").toString());
                ivSetupIcon.setImageResource(R.drawable.ic_payment_red);
                break;
        }

        // isUseTextDetails starts false and is set only in type 1, so every other group hides the
        // details line.
        tvTextDetails.setVisibility(isUseTextDetails ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
