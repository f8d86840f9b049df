/*
 * Signs in a corporate account. Login and password enable the button, which swaps it for a
 * progress bar and sends a login request stamped with the local time. On result code "1" the login
 * becomes the current account key, the credentials and response are stored, and a client query
 * follows. That query either drops the key again when IsOrg is "1", or saves the account type and
 * makes sure a phone is stored, asking for one in a dialog if needed, before handing control to
 * MainActivity. All subscriptions share a composite that onDestroy cancels.
 */
package ru.ixsalia.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.github.pinball83.maskededittext.MaskedEditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.MainActivity;
import ru.ixsalia.commands.GetClientQueryRequest;
import ru.ixsalia.commands.LoginRequest;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class RegistrationCorpFragment extends Fragment {

    private EditText etLogin;
    private EditText etPassword;
    private Button btnLogin;
    private ProgressBar pbLogin;
    private AppSettings appSettings;

    /**
     * Holds both the login and the client-query subscriptions.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_corp, container, false);

        appSettings = new AppSettings(getContext());

        prepareView(view);

        return view;
    }

    private void prepareView(View view) {
        etPassword = (EditText) view.findViewById(R.id.etPassword);
        etLogin = (EditText) view.findViewById(R.id.etLogin);
        btnLogin = (Button) view.findViewById(R.id.btnLogin);
        pbLogin = (ProgressBar) view.findViewById(R.id.pbLogin);

        // Starts with the button visible and the progress bar hidden.
        hideLoading();

        // Kept disabled until both fields are non-empty; each watcher checks its own text plus the
        // other field.
        btnLogin.setEnabled(false);

        etLogin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                btnLogin.setEnabled(s.length() > 0 && etPassword.getText().length() > 0);
            }
        });

        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                btnLogin.setEnabled(s.length() > 0 && etLogin.getText().length() > 0);
            }
        });

        // The button is hidden while the request runs; every failure path calls hideLoading to
        // bring it back.
        btnLogin.setOnClickListener(v -> {
            showLoading();
            login(etLogin.getText().toString(), etPassword.getText().toString());
        });
    }

    /**
     * Sends the login request; the subscriber keeps the last emitted map and decides in
     * onCompleted, so every decision uses the final response.
     */
    private void login(final String name, final String password) {

        // Shared with the subscriber below; onNext replaces its contents, so after two emissions
        // only the second one remains.
        final HashMap outputs = new HashMap();

        Subscriber<HashMap<String, Object>> loginSubscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {

                String code = outputs.get("code").toString();

                // "1" is success. "2" and any other code show the same wrong-credentials dialog.
                if (code.equals("1")) {
                    // The login text doubles as the account key: it is added to the stored key
                    // list and made current.
                    appSettings.addListUserKey(etLogin.getText().toString());
                    appSettings.setCurrentUserKey(etLogin.getText().toString());

                    appSettings.setUser(name);
                    appSettings.setPassword(password);
                    appSettings.setSMSConfirmed(true);

                    // The whole response is stored before the current key and user id are read
                    // back for the client query.
                    appSettings.saveAsHashMap(outputs);

                    etLogin.setText(etLogin.getText().toString());

                    String userKey = appSettings.getCurrentUserKey();
                    long userId = appSettings.getUserId();

                    getClientQuery(userKey, userId);
                } else if ("2".equals(code)) {
                    hideLoading();

                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.reg_copr_screen_error_wrong_credentials)
                            .setPositiveButton("OK", (dialog, which) -> {
                                dialog.dismiss();
                            }).show();
                } else {
                    hideLoading();
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.reg_copr_screen_error_wrong_credentials)
                            .setPositiveButton("OK", (dialog, which) -> {
                                dialog.dismiss();
                            }).show();
                }

            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(getActivity(), "error", Toast.LENGTH_SHORT).show();
                hideLoading();
            }

            @Override
            public void onNext(HashMap<String, Object> output) {
                outputs.clear();
                outputs.putAll(output);
            }
        };

        // The Z pattern gives an offset such as +0300, and inserting ':' two characters from the
        // end turns it into +03:00.
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String strDate = dateFormat.format(date);
        StringBuffer buffer = new StringBuffer(strDate);
        buffer.insert(strDate.length() - 2, ":");
        strDate = buffer.toString();

        HashMap<String, Object> input = new HashMap<>();

        // Each credential is included only when its field is non-empty; the button rule normally
        // ensures both are.
        if (etLogin.getText() != null && etLogin.getText().toString().length() > 0) {
            input.put("User", name);
        }

        if (etPassword.getText() != null && etPassword.getText().toString().length() > 0) {
            input.put("Password", password);
        }

        input.put("CurrentTime", strDate);
        input.put("IgnorePasswordExpired", true);

        // Network work runs on the io scheduler; the callbacks that touch views and dialogs run on
        // the main thread.
        Subscription subscription = new LoginRequest(input).getLoginData()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(loginSubscriber);
        compositeSubscription.add(subscription);
    }

    /**
     * Loads the client record for the signed-in user and finishes registration from its fields.
     */
    private void getClientQuery(String userKey, long userId) {
        HashMap<String, Object> input = new HashMap<>();
        input.put("UserId", userId);

        Subscription subscription = new GetClientQueryRequest(input).getClientQueryData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HashMap<String, Object>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Failed to load client query");
                        Toast.makeText(getActivity(), "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                        hideLoading();
                    }

                    @Override
                    public void onNext(HashMap<String, Object> output) {

                        // When IsOrg is "1" the key just added is removed and a not-allowed dialog
                        // is shown; dismissing it by any route still calls
                        // onRegistrationCompleted.
                        if (output.containsKey("IsOrg") && "1".equals(output.get("IsOrg").toString())) {
                            appSettings.removeUserKey(appSettings.getCurrentUserKey());
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.reg_copr_screen_account_type_not_allowed_title)
                                    .setMessage(R.string.reg_copr_screen_account_type_not_allowed_message)
                                    .setPositiveButton(R.string.common_button_ok, (dialog, which) -> {
                                        dialog.dismiss();
                                    })
                                    .setOnDismissListener((dialog) -> onRegistrationCompleted()).show();
                        } else {
                            // Otherwise the account type is saved under this key, then a phone is
                            // required: a missing key or a blank value opens the phone dialog.
                            appSettings.saveAccountType(userKey, output);
                            if (!output.containsKey("OutClientPhone")) {
                                showEnterPhoneDialog();
                            } else {
                                String phone = output.get("OutClientPhone").toString();
                                if (phone == null || phone.trim().length() == 0) {
                                    showEnterPhoneDialog();
                                } else {
                                    appSettings.setPhone(phone);
                                    onRegistrationCompleted();
                                }
                            }
                        }
                    }
                });

        compositeSubscription.add(subscription);
    }

    /**
     * Hides the keyboard and progress bar, then notifies the activity and opens the main screen
     * only when the host is a MainActivity.
     */
    private void onRegistrationCompleted() {
        hideSoftKeyboard();
        hideLoading();

        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.accountAdded();
            activity.openMainScreen();
        }
    }

    private void showEnterPhoneDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.include_phone_input, null, false);
        MaskedEditText etPhone = (MaskedEditText) view.findViewById(R.id.etPhone);

        // Not cancelable, so the user must enter a valid phone. The empty positive handler only
        // creates the button, whose click handler is replaced after show().
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reg_copr_screen_enter_phone_title)
                .setCancelable(false)
                .setView(view)
                .setPositiveButton(R.string.common_button_save, (dialog1, which) -> {

                })
                .create();
        // getButton returns a button only after the dialog is shown, so the override below must
        // follow this call.
        dialog.show();
        etPhone.requestFocus();

        // replace the default handler so the dialog stays open on invalid input
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setOnClickListener(v -> {
            String unmaskedPhone = etPhone.getUnmaskedText();
            // Exactly ten unmasked digits are accepted and stored with an "8" prefix, eleven
            // characters in all; anything else shows a toast and keeps the dialog open.
            if (unmaskedPhone != null && unmaskedPhone.length() == 10) {
                String phone = "8" + unmaskedPhone;
                appSettings.setPhone(phone);
                onRegistrationCompleted();
                dialog.dismiss();
            } else {
                Toast.makeText(getActivity(), R.string.reg_copr_screen_enter_phone_error, Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void showLoading() {
        btnLogin.setVisibility(View.GONE);
        pbLogin.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        btnLogin.setVisibility(View.VISIBLE);
        pbLogin.setVisibility(View.GONE);
    }

    private void hideSoftKeyboard() {
        // Returns early when there is no activity or no focused view, because hiding the keyboard
        // needs a window token.
        if (getActivity() == null || getActivity().getCurrentFocus() == null)
            return;

        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pending callbacks from touching views or dialogs after the fragment is destroyed.
        compositeSubscription.unsubscribe();
    }
}
