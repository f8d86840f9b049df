/*
 * Shows the confirmation dialog for a newly created order, with a close icon and buttons for order
 * history and for making a template. Every way out of the dialog dismisses it, and onDismiss then
 * finishes the host activity, so leaving the dialog also closes the screen behind it. The two
 * action buttons call into the host activity, which must be a SetupOrderActivity.
 */
package ru.ixsalia.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import ru.ixsalia.R;
import ru.ixsalia.activities.SetupOrderActivity;

public class OrderCreatedDialog extends AppCompatDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false; the returned view becomes the dialog's
        // content, and the listeners below are attached to it.
        View v = inflater.inflate(R.layout.dialog_order_created, container, false);
        // dismiss() runs onDismiss, so closing from the icon also finishes the host activity.
        v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        v.findViewById(R.id.btn_orders_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() also dismisses the dialog, so onDismiss finishes the host activity as
                // well; the cast throws ClassCastException under any host other than
                // SetupOrderActivity.
                getDialog().cancel();
                ((SetupOrderActivity)getActivity()).showOrdersHistory();
            }
        });

        v.findViewById(R.id.v_create_template).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
                ((SetupOrderActivity)getActivity()).createTemplate();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the placement is kept each time: full width, height that
        // fits the content, pinned to the top, and pushed down by standard_margin_x3 pixels,
        // because under TOP gravity params.y is an offset from the top edge.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.TOP);
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.y = getResources().getDimensionPixelSize(R.dimen.standard_margin_x3);
            getDialog().getWindow().setAttributes(params);
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getActivity() returns null once the fragment is detached, and then the finish call is
        // skipped.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
