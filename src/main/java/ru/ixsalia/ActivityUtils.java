/*
 * Builds and shows the app's modal dialogs: a no-connection prompt with a dial action, a logout
 * confirmation that wipes settings and restarts at the splash screen, and an order notification
 * filled from a broadcast intent's extras. The first two store their dialog in one shared static
 * field, so dismissDialog closes whichever of them was created last. The notification dialog is
 * kept in a local variable and is not reached by dismissDialog. Each method needs a context that
 * can host a dialog, such as a running activity.
 */
package ru.ixsalia;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import ru.ixsalia.activities.DetailedHistoryActivity;
import ru.ixsalia.activities.SplashActivity;

public class ActivityUtils {

    /**
     * Holds the most recent dialog from noInternetDialog or logoutDialog, and each call to either
     * overwrites it.
     */
    private static AlertDialog alertDialog;
    private static DialogCallback mCallback;

    /**
     * Does nothing when no dialog has been built yet or the last one is already closed.
     */
    public static void dismissDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Shows the dialog immediately and also returns it so the caller can keep or dismiss it later.
     */
    public static AlertDialog noInternetDialog(Activity context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_no_internet, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme));
        builder.setView(view,0,0,0,0);

        builder.setPositiveButton("Позвонить 068", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:+70000000000"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Закрыть", (dialog, which) -> {
            dialog.dismiss();
        });

        builder.setView(R.layout.dialog_no_internet);

        alertDialog = builder.create();

        // Button views are only available once the dialog is shown, so their text colors are set
        // in the show listener rather than right after create.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAdd4));
            }
        });
        // With cancel disabled, back presses and outside taps are ignored, so only the two buttons
        // close the dialog.
        alertDialog.setCancelable(false);
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }

        return alertDialog;
    }

    public static void logoutDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme));

        // The splash screen is started with flags that clear the existing task so no earlier
        // screen stays on the back stack, and then all stored settings are cleared.
        builder.setPositiveButton("Выйти", (dialog, which) -> {
            Intent intent = new Intent(context, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            AppSettings.clearAll();
        });
        builder.setNegativeButton("Отмена", (dialog, which) -> {
        });
        builder.setTitle("Выйти из аккаунта?");
        // The message names the current user key as it is when the dialog is built.
        builder.setMessage("Вы уверены что хотите выйти из личного аккаунта " + AppSettings.getCurrentUserKey() + "?" +
                "\n" +
                "\nДля повторонной привязки вам придется заново пройти авторизацию.");

        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAdd4));
            }
        });
        // As with the no-connection dialog, only the buttons can close it.
        alertDialog.setCancelable(false);
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }

    }

    public static void instructionsDialog(Context context) {
    }

    /**
     * Reads the extras "message", "OrderId", "OrderStartAddress", "OrderEndAddress", "OrderNumber"
     * and "login" from the intent and shows the dialog at once.
     */
    public static void showDialogOnBroadcast(Context context, Intent intent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_order_notification, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);

        TextView textGoOrder = view.findViewById(R.id.txt_goto_order);
        TextView txtCloseDialog = view.findViewById(R.id.txt_close_dialog);
        TextView txtOrderNotificationFrom = view.findViewById(R.id.txt_order_notification_from);
        TextView txtOrderNotificationTo = view.findViewById(R.id.txt_order_notification_to);
        TextView txtOrderNotificationId = view.findViewById(R.id.txt_order_notification_id);
        TextView txtOrderNotificationDescription = view.findViewById(R.id.txt_order_notification_description);

        ConstraintLayout clOrderDetails = view.findViewById(R.id.cl_order_details);

        txtOrderNotificationDescription.setText(intent.getStringExtra("message"));

        // Unlike the other dialogs, this one can be closed by a back press or an outside tap.
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();

        // The order block, the order id line and the go-to-order link are shown only for a
        // present, non-empty OrderId other than "0". For example, "0" or "" hides all three, just
        // as a missing extra does.
        if (intent.hasExtra("OrderId")) {
            if (!intent.getStringExtra("OrderId").equals("")) {
                if (!intent.getStringExtra("OrderId").equals("0")) {
                    clOrderDetails.setVisibility(View.VISIBLE);
                    textGoOrder.setVisibility(View.VISIBLE);
                    txtOrderNotificationId.setVisibility(View.VISIBLE);

                    txtOrderNotificationFrom.setText(intent.getStringExtra("OrderStartAddress"));
                    txtOrderNotificationTo.setText(intent.getStringExtra("OrderEndAddress"));
                    txtOrderNotificationId.setText("Заказ №" + intent.getStringExtra("OrderNumber"));
                    String login = intent.getStringExtra("login");

                    textGoOrder.setOnClickListener(v -> {
                        // With no login in the intent, or one that matches no account, the current
                        // account's key is passed on.
                        String userKey = !TextUtils.isEmpty(login) ? AppSettings.findUserKeyByLogin(login) : null;
                        userKey = userKey != null ? userKey : AppSettings.getCurrentUserKey();
                        dialog.dismiss();
                        // Dismisses the dialog first, then opens order details for the resolved
                        // account, passing the OrderId read from the intent at click time and
                        // marking the order as active.
                        context.startActivity(new Intent(context, DetailedHistoryActivity.class).putExtra("UserKey", userKey).putExtra("OrderId", intent.getStringExtra("OrderId")).putExtra("active", true));

                    });

                } else {
                    clOrderDetails.setVisibility(View.GONE);
                    textGoOrder.setVisibility(View.GONE);
                    txtOrderNotificationId.setVisibility(View.GONE);
                }
            } else {
                clOrderDetails.setVisibility(View.GONE);
                textGoOrder.setVisibility(View.GONE);
                txtOrderNotificationId.setVisibility(View.GONE);
            }
        } else {
            clOrderDetails.setVisibility(View.GONE);
            textGoOrder.setVisibility(View.GONE);
            txtOrderNotificationId.setVisibility(View.GONE);
        }

        // This link in the custom layout closes the dialog, since no standard dialog buttons are
        // set here.
        txtCloseDialog.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Callback shape for reporting a key together with a selected value.
     */
    public interface DialogCallback {
        void onValuesSet(String key, String selected);
    }
}
