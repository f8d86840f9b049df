/*
 * Shows one row for each stored account key whose org-client flag is set: organisation name,
 * client name, phone and card number, all read from AppSettings by that key. Its add button swaps
 * the content frame for RegistrationCorpFragment so the user can sign in another corporate
 * account.
 */
package ru.ixsalia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;

public class RegisteredCorpFragment extends Fragment {

    private LinearLayout llListCorp;
    private Button btnAddClient;
    private AppSettings appSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registered_corp, container, false);

        appSettings = new AppSettings(getContext());

        llListCorp = (LinearLayout) view.findViewById(R.id.llListCorp);
        // The list is rebuilt from settings on every onCreateView, so accounts added elsewhere
        // show up when this view is recreated.
        setupListCorp();

        btnAddClient = (Button) view.findViewById(R.id.tvAddClient);
        btnAddClient.setOnClickListener(clickedView -> {
            // The replace is not added to the back stack, so Back does not return to this list.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment fragment = new RegistrationCorpFragment();
            fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
        });

        return view;
    }

    /**
     * Walks the keys in the order AppSettings returns them and adds a row only for org accounts;
     * an empty key list or no org accounts leaves the container empty.
     */
    private void setupListCorp() {
        clearViewIfNeeded(llListCorp);
        for (String key: AppSettings.getListUserKey()) {
            boolean isOrg = AppSettings.getIsOrgClient(key);
            if (isOrg) {
                View view = this.getNewView(key);
                llListCorp.addView(view);
            }
        }
    }

    /**
     * Removes existing rows first so a rebuild does not append duplicates; any exception is
     * printed and swallowed.
     */
    private void clearViewIfNeeded(ViewGroup v) {
        try {
            if (v.getChildCount() > 0)
                v.removeAllViews();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private View getNewView(String key) {
        // Inflated without a parent, so the row root's layout attributes are not applied and
        // addView falls back to the container's default layout params.
        View v = getActivity().getLayoutInflater().inflate(R.layout.corp_item, null);
        TextView tvCompany = (TextView) v.findViewById(R.id.tvCompany);
        TextView tvName = (TextView) v.findViewById(R.id.tvName);
        TextView tvPhone = (TextView) v.findViewById(R.id.tvPhone);
        TextView tvCard = (TextView) v.findViewById(R.id.tvCard);
        tvCompany.setText(AppSettings.getOrgName(key));
        tvName.setText(AppSettings.getOutClientName(key));
        tvPhone.setText(AppSettings.getPhone(key));
        // The card number is shown after a "№ " prefix.
        tvCard.setText("№ " + AppSettings.getCardNumber(key));
        return v;
    }


}
