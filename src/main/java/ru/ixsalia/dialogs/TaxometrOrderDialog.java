package ru.ixsalia.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import ru.ixsalia.R;
import ru.ixsalia.activities.SetupOrderActivity;

/**
 * Shown over SetupOrderActivity before a one-point order, which is charged by the taxometer. The
 * tariff's taxometer description comes in the "TariffTaxometrDesc" argument. Confirming places the
 * order; cancelling only closes the dialog.
 */
public class TaxometrOrderDialog extends AppCompatDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String taxometrDescription = getArguments().getString("TariffTaxometrDesc");

        return new AlertDialog.Builder(getActivity())
                .setMessage(new SpannableStringBuilder(getString(R.string.common_taxometr_desc_1))
                        .append("\n\n")
                        .append(Html.fromHtml(taxometrDescription))
                        .append("\n\n")
                        .append(getString(R.string.common_taxometer_desc_2))
                        .append("\n\n\n")
                        .append(getString(R.string.taxometr_order_dialog_confirmation_message)))
                .setPositiveButton(R.string.confirmation_yes,
                        (di, i) -> ((SetupOrderActivity) getActivity()).createOrder())
                .setNegativeButton(R.string.confirmation_no, (di, i) -> di.dismiss())
                .create();
    }
}
