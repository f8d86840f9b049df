/*
 * Adapts User items for a dropdown control. The selected view and the dropdown rows both use the
 * header_item layout and go through one private getView, which reuses the given view or inflates a
 * new one and then binds it. Each row shows an account type label and icon, the phone number, and
 * the bonus with a currency suffix.
 */
package ru.ixsalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ixsalia.R;
import ru.ixsalia.structures.User;

public class UsersAdapter extends ArrayAdapter<User> {
    public UsersAdapter(Context context) {
        super(context, R.layout.header_item, R.id.tv_account_type);
        setDropDownViewResource(R.layout.header_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView);
    }

    /**
     * A null view means there is nothing to recycle, so the layout is inflated; the parent is not
     * used.
     */
    private View getView(int position, View view) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.header_item, null);
        }
        User user = getItem(position);
        bindView(view, user);
        return view;
    }

    private View bindView(View view, User user) {
        ImageView ivAccountType = view.findViewById(R.id.iv_account_type);
        TextView tvAccountType = view.findViewById(R.id.tv_account_type);
        String sAccountType;
        int iAccountTypeIcon;
        // Organisation client is checked before agent, so a user flagged as both shows
        // "Корпоративный"; a user with neither flag gets "Личный".
        if (user.isOrgClient()) {
            sAccountType = "Корпоративный";
            iAccountTypeIcon = R.drawable.icon_corpclient;
        } else if (user.isAgent()) {
            sAccountType = "Агент";
            iAccountTypeIcon = R.drawable.icon_agent;
        } else {
            sAccountType = "Личный";
            iAccountTypeIcon = R.drawable.ic_drawer_header_account;
        }
        tvAccountType.setText(sAccountType);
        ivAccountType.setImageResource(iAccountTypeIcon);
        ((TextView) view.findViewById(R.id.tvPhoneAcc)).setText(user.getPhone());
        TextView tvBonusAcc = (TextView) view.findViewById(R.id.tvBonusAcc);
        // The bonus is joined to the common_rub string with a space, so 150 becomes "150 "
        // followed by that string.
        tvBonusAcc.setText(user.getBonus() + " " + tvBonusAcc.getContext().getResources().getString(R.string.common_rub));
        return view;
    }
}
