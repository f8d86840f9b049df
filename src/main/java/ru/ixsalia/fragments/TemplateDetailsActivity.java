/*
 * Shows one stored order template, chosen by the id that createIntent puts into the launch intent.
 * Each resume reads the template again from AppSettings, rebuilds its points, tariff, payment
 * method and equipment, and rebinds the action handlers, so changes made on other screens appear
 * on return. The name row opens EditTemplateNameActivity, delete asks for confirmation and then
 * removes the template from AppSettings and finishes, and use opens SetupOrderActivity with the
 * template under the "data" extra. ViewHolder looks up the layout's views once, in onCreate.
 */
package ru.ixsalia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Collection;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.BaseActivity;
import ru.ixsalia.activities.SetupOrderActivity;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.structures.OrderTemplate;

public class TemplateDetailsActivity extends BaseActivity {

    /**
     * Extra key carrying the template id from createIntent to onResume.
     */
    private static final String KEY_TEMPLATE_ID = "KEY_TEMPLATE_ID";

    /**
     * Builds the launch intent; the template id it stores is read back in each onResume.
     */
    public static Intent createIntent(Activity activity, String templateId) {
        Intent intent = new Intent(activity, TemplateDetailsActivity.class);
        intent.putExtra(KEY_TEMPLATE_ID, templateId);
        return intent;
    }

    private ViewHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_template_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created after setContentView, because its findViewById calls need the inflated layout.
        holder = new ViewHolder(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow acts as the back button.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on each resume rather than in onCreate, so a name changed in
        // EditTemplateNameActivity is shown when the user returns.
        String templateId = getIntent().getStringExtra(KEY_TEMPLATE_ID);
        OrderTemplate template = AppSettings.getTemplate(templateId);
        getSupportActionBar().setTitle(template.getTemplateName());
        setupTemplate(holder, template);
        // Listeners are set again on each resume, replacing the previous ones, so they capture the
        // template just read.
        setupActions(templateId, template);
    }

    private void setupActions(String templateId, OrderTemplate template) {
        holder.vName.setOnClickListener(v -> {
            // Only the id is passed; the name editor looks the template up itself.
            startActivity(EditTemplateNameActivity.createIntent(this, templateId));
        });

        holder.tvDelete.setOnClickListener(view -> {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.template_details_delete_confirm, template.getTemplateName()))
                    .setPositiveButton(R.string.confirmation_yes, (dialog, which) -> {
                        // Deletes by id and closes this screen, since the template it shows no
                        // longer exists.
                        AppSettings.deleteTemplate(templateId);
                        finish();
                    })
                    .setNegativeButton(R.string.confirmation_no, (dialog, which) -> dialog.dismiss())
                    .show();
        });

        holder.tvUse.setOnClickListener(v -> {
            // The whole template object is passed under "data".
            startActivity(new Intent(this, SetupOrderActivity.class)
                    .putExtra("data", template));
        });
    }

    private void setupTemplate(ViewHolder holder, OrderTemplate template) {
        // Old rows are removed because this runs on every resume; without it the points would
        // repeat each time.
        holder.vPoints.removeAllViews();

        for (int i = 0; i < template.getPoints().size(); i++) {
            ClientAddress point = template.getPoints().get(i);
            View pointView = LayoutInflater.from(this).inflate(R.layout.item_template_details_point, null);

            TextView tv_label = pointView.findViewById(R.id.tv_label);
            TextView tv_value = pointView.findViewById(R.id.tv_value);
            String label;
            // Labels follow position: the first point is "От", the last "До", and any between are
            // "Через". With 3 points: От, Через, До; with 1 point only "От" is used, since the
            // first check wins.
            if (i == 0) {
                label = "От ";
            } else if (i == template.getPoints().size() - 1) {
                label = "До ";
            } else {
                label = "Через ";
            }
            tv_label.setText(label);
            tv_value.setText(getAddressText(point));
            // Only the first point gets the red marker; all others get the grey one.
            tv_value.setCompoundDrawablesWithIntrinsicBounds(i == 0 ? R.drawable.ic_marker_small_red : R.drawable.ic_marker_small_gray, 0, 0, 0);
            holder.vPoints.addView(pointView);

            // A divider of the configured height follows each point, including the last.
            View divider = new View(this);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.divider_height)));
            divider.setBackgroundColor(getResources().getColor(R.color.colorDivider));
            holder.vPoints.addView(divider);
        }

        holder.tvName.setText(template.getTemplateName());
        holder.tvBased.setText(template.getTariffName());
        holder.tvPayType.setText(template.getPayMethodName());

        // The equipment block is hidden when the map is empty; otherwise each value is written on
        // its own line, with a newline after the last one as well.
        if (template.getAdditionalEquip().isEmpty()) {
            holder.vEquipments.setVisibility(View.GONE);
        } else {
            holder.vEquipments.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            Collection<String> values = template.getAdditionalEquip().values();
            for (String value : values) {
                sb.append(value);
                sb.append("\n");
            }

            holder.tvEquipments.setText(sb.toString());
        }
    }

    /**
     * Builds up to two lines: "Type [Name]" when both institution fields are set, just the name
     * when only it is set, nothing otherwise; then the street and ", " plus the house number. E.g.
     * type "Cafe", name "Sun", street "Main", house "5" gives "Cafe [Sun]\nMain, 5".
     */
    private String getAddressText(ClientAddress address) {
        StringBuilder sb = new StringBuilder();

        ClientAddress.InstitutionInfo institutionInfo = address.getInstitutionInfo();
        if (!institutionInfo.getTypeName().isEmpty() && !institutionInfo.getInstName().isEmpty()) {
            sb.append(String.format("%s [%s]", institutionInfo.getTypeName(), institutionInfo.getInstName()));
            sb.append("\n");
        } else if (!institutionInfo.getInstName().isEmpty()) {
            sb.append(institutionInfo.getInstName());
            sb.append("\n");
        }

        if (!address.getStreetName().isEmpty()) {
            sb.append(address.getStreetName());
        }

        if (!address.getHomeNum().isEmpty()) {
            sb.append(", ");
            sb.append(address.getHomeNum());
        }

        return sb.toString();
    }

    /**
     * Holds the views of the activity layout, found once so setupTemplate and setupActions can
     * reuse them on each resume.
     */
    private static class ViewHolder {
        final View vName;
        final TextView tvName;
        final LinearLayout vPoints;
        final TextView tvBased;
        final TextView tvPayType;
        final View vRoot;
        final View vEquipments;
        final TextView tvEquipments;
        final TextView tvDelete;
        final TextView tvUse;

        public ViewHolder(Activity activity) {
            vName = activity.findViewById(R.id.vName);
            tvName = activity.findViewById(R.id.tvName);
            vPoints = activity.findViewById(R.id.v_points);
            tvBased = activity.findViewById(R.id.tvBased);
            tvPayType = activity.findViewById(R.id.tvPayType);
            vRoot = activity.findViewById(R.id.v_root);
            vEquipments = activity.findViewById(R.id.vEquipments);
            tvEquipments = activity.findViewById(R.id.tvEquipments);
            tvDelete = activity.findViewById(R.id.tvDelete);
            tvUse = activity.findViewById(R.id.tvUse);
        }
    }
}
