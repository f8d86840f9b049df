/*
 * Shows the order-created dialog, with its message replaced by a fixed text saying the order is
 * waiting for a dispatcher's confirmation. It uses the same layout and the same buttons as
 * OrderCreatedDialog: a close icon, order history and create template. Every way out dismisses the
 * dialog, and onDismiss then finishes the host activity. The action buttons cast the host to
 * SetupOrderActivity, so the dialog can only be shown from that activity.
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import ru.ixsalia.R;
import ru.ixsalia.activities.SetupOrderActivity;

public class OrderWithConfirmationCreatedDialog extends AppCompatDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // It reuses the dialog_order_created layout, so the view ids below must exist in that
        // layout.
        View v = inflater.inflate(R.layout.dialog_order_created, container, false);
        v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() runs onDismiss, which also finishes the host activity.
                dismiss();
            }
        });

        ((TextView)v.findViewById(R.id.tv_message)).setText("Заказ создан и ожидает подтверждения диспетчером");

        v.findViewById(R.id.btn_orders_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() ends in a dismiss, so the host activity is finished as well; the cast
                // throws ClassCastException if the host is not a SetupOrderActivity.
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
        // This is applied on every resume: full width, content height, anchored at the top and
        // offset down by standard_margin_x3 pixels, since with TOP gravity params.y counts from
        // the top edge.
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
        // getActivity() is null after the fragment is detached, so the finish is skipped then.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
