/*
 * Runs the SMS-code confirmation step: it shows the phone number the code went to, takes a
 * six-digit code and submits it as soon as all six digits are typed. A one-second ticker keeps the
 * resend link disabled for 60 seconds after each send, working from lastSendMillis. The resend and
 * confirm requests both run on the io scheduler and copy the server's response map into the shared
 * outputs map in onNext. Each then acts on that map in onCompleted on the main thread. A
 * successful confirmation stores account data through AppSettings, then either restarts
 * MainActivity or finishes the host activity with RESULT_OK when adding a user.
 */
package ru.ixsalia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.MainActivity;
import ru.ixsalia.commands.ConfirmSMSCodeRequest;
import ru.ixsalia.commands.GetSMSCodeRequest;
import ru.ixsalia.views.BucketedTextChangeListener;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * The "addUser" argument changes the end of a successful confirmation from launching MainActivity
 * to returning RESULT_OK to the caller.
 */
public class EnterCodeFragment extends Fragment {

    ProgressBar pbProgress;
    private TextView tvError;
    private TextView tvNoCode;
    private TextView tvSendInfo;
    private EditText etCode;

    /**
     * Replaced by each GetSMS or ConfirmSMS call, so it always refers to the most recent request's
     * callbacks.
     */
    private Subscriber subscriber;
    /**
     * Holds only the latest request; onDestroy unsubscribes it.
     */
    private Subscription subscription;
    /**
     * Tied to the view lifecycle: created in onViewCreated and released in onDestroyView.
     */
    private Subscription resendSubscription;

    private String phone = "";
    /**
     * Reused by both requests and cleared before each one, so a "UserId" from an earlier call
     * never leaks into the next.
     */
    private HashMap<String, Object> inputs = new HashMap<>();
    /**
     * Replaced wholesale in each onNext, so onCompleted reads only the last map the request
     * emitted.
     */
    private HashMap<String, Object> outputs = new HashMap<>();

    private boolean addUser;
    /**
     * Start of the current resend cooldown, written at screen start and on every resend, and read
     * by the ticker each second.
     */
    private long lastSendMillis;

    private AppSettings settings;

    /**
     * Instance used for setPhone and getUserKeyTemp; the other settings calls here go through
     * static AppSettings methods.
     */
    private AppSettings appSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_code, container, false);
        appSettings = new AppSettings(getContext());

        // Arguments are optional; without them phone stays "" and addUser stays false.
        if (getArguments() != null) {
            if (getArguments().containsKey("phone"))
                phone = getArguments().getString("phone");
            addUser = getArguments().getBoolean("addUser", false);
        }

        prepareView(view);

        // tvNoCode is bound in prepareView, so this listener must be attached after it. The toast
        // appears right away, before the server has answered.
        tvNoCode.setOnClickListener(v -> {
            showLoading();
            GetSMS();
            Toast.makeText(getActivity(), "Повторный код отправлен.", Toast.LENGTH_SHORT).show();
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etCode.requestFocus();
        // Starts the cooldown at screen creation, as if a code had just been sent.
        lastSendMillis = System.currentTimeMillis();
        // interval(0, 1) ticks at once and then every second; observeOn the main thread lets the
        // callback touch tvNoCode.
        resendSubscription = Observable.interval(0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        v -> {
                            // Integer division truncates: at 59,999 ms elapsed this gives 59, so
                            // the link stays disabled and shows 1. At 60,000 ms it gives 60, which
                            // passes the check and enables the link. At 0 ms it shows 60.
                            long secondsFromLastSent = (System.currentTimeMillis() - lastSendMillis) / 1000;
                            if (secondsFromLastSent > 59) {
                                tvNoCode.setEnabled(true);
                                tvNoCode.setText(R.string.enter_code_resend);
                                tvNoCode.setTextColor(getResources().getColor(R.color.colorPrimaryText));
                            } else {
                                tvNoCode.setEnabled(false);
                                tvNoCode.setText(getString(R.string.enter_code_resend_timer, 60 - secondsFromLastSent));
                                tvNoCode.setTextColor(getResources().getColor(R.color.colorSecondaryText2));
                            }
                        },
                        e -> Timber.e(e, "Resend timer")
                );
    }

    @Override
    public void onDestroyView() {
        // Stops the ticker before the views go away, so it cannot update a detached tvNoCode.
        if (resendSubscription != null) {
            resendSubscription.unsubscribe();
            resendSubscription = null;
        }
        super.onDestroyView();
    }

    private void setupConfirmationCodeField() {
        // Set before either watcher is added, so it does not trigger a submit. The six dashes
        // match the 6 and "-" passed to BucketedTextChangeListener.
        etCode.setText("------");
        etCode.addTextChangedListener(new BucketedTextChangeListener(etCode, 6, "-"));
        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Dashes are stripped before counting: "12----" gives 2 digits and does nothing,
                // while "123456" gives 6 and submits.
                boolean isFilled = s.toString().replaceAll("\\D", "").length() == 6;
                etCode.setTextColor(getResources().getColor(R.color.blackNew));
                tvError.setVisibility(View.GONE);
                // showLoading disables etCode, so further edits during a running request do not
                // submit again. hideLoading re-enables it.
                if (isFilled && etCode.isEnabled()) {
                    showLoading();
                    ConfirmSMS();
                }
            }
        });
    }

    /**
     * Views must be bound first, because hideLoading and setupConfirmationCodeField use etCode and
     * pbProgress.
     */
    private void prepareView(View view) {
        this.etCode = view.findViewById(R.id.etCode);
        this.tvError = view.findViewById(R.id.tvError);
        this.tvSendInfo = view.findViewById(R.id.tvSendInfo);
        this.tvNoCode = view.findViewById(R.id.tvNoCode);
        this.pbProgress = view.findViewById(R.id.pbProgress);
        hideLoading();
        setupConfirmationCodeField();
        tvNoCode.setPaintFlags(tvNoCode.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        String info = getString(R.string.enter_code_header, phone);
        tvSendInfo.setText(info);
        tvError.setVisibility(View.GONE);
        etCode.setTextColor(getResources().getColor(R.color.blackNew));
    }

    private void GetSMS() {
        // Resets the cooldown when the request starts, whatever the outcome, so the ticker
        // disables the link on its next tick.
        lastSendMillis = System.currentTimeMillis();
        subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                hideLoading();

                // "1" is the only code treated as a sent code; the phone is then saved through the
                // AppSettings instance.
                if (outputs.get("code").toString().equals("1")) {
                    appSettings.setPhone(phone);
                } else {
                    Toast.makeText(getActivity(), "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(getActivity(), "error", Toast.LENGTH_SHORT).show();
                hideLoading();
            }

            @Override
            public void onNext(HashMap<String, Object> stringObjectHashMap) {
                outputs.clear();
                outputs.putAll(stringObjectHashMap);
            }
        };

        inputs.clear();
        // UserId is sent only when a non-zero id is stored.
        if (AppSettings.getUserId() != 0)
            inputs.put("UserId", AppSettings.getUserId());
        inputs.put("Phone", phone);
        // The request runs on an io thread, and callbacks arrive on the main thread so the
        // subscriber can update views and show toasts.
        subscription = new GetSMSCodeRequest(inputs).GetSMSCodeData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    private void ConfirmSMS() {
        subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                // A response without "code" counts as a wrong code: the error label shows and the
                // code text turns red.
                if (outputs.containsKey("code")) {
                    // Any code other than "39" is handled as a success; "39" shows the server's
                    // "description" as a toast instead.
                    if (!outputs.get("code").toString().equals("39")) {
                        // Read before any change, so the previous current user can be removed in
                        // either branch.
                        String keyUser = AppSettings.getCurrentUserKey();
                        if (outputs.containsKey("Accounts")) {
                            //если в outputs список аккаунтов
                            //удаляем текущего пользователя
                            AppSettings.removeUserKey(keyUser);

                            //собираем все выпавшие логины в список
                            boolean isContain;
                            // Each entry is a map; CardType is cast to Long and compared against
                            // 19 and 24 below. Every stored account becomes the current key in
                            // turn, so the last one stored stays current.
                            for (Map user : (List<Map>) outputs.get("Accounts")) {
                                String userlogin = (String) user.get("Login");
                                String userpassword = (String) user.get("Password");
                                String userclientname = (String) user.get("Name");
                                String userorgname = (String) user.get("OrgName");
                                Long usercardtype = (Long) user.get("CardType");

                                isContain = false;

                                //добавляем всех кроме клиента и заказчика
                                if (19 != usercardtype && 24 != usercardtype) {
                                    AppSettings.addListUserKey(userlogin);
                                    AppSettings.setCurrentUserKey(userlogin);

                                    AppSettings.setUser(userlogin, userlogin);
                                    AppSettings.setPassword(userlogin, userpassword);
                                    AppSettings.setCardTypeId(userlogin, usercardtype);
                                    AppSettings.setSMSConfirmed(true);
                                } else {
                                    //проверяем чтобы не дублировать клиентов
                                    for (String key : AppSettings.getListUserKey()) {
                                        if (userlogin != null && userlogin.equals(AppSettings.getUser(key))) {
                                            isContain = true;
                                            break;
                                        }
                                    }
                                    if (!isContain) {
                                        //добавляем уникальных клиентов
                                        AppSettings.addListUserKey(userlogin);
                                        AppSettings.setCurrentUserKey(userlogin);
                                        AppSettings.setUser(userlogin);
                                        AppSettings.setPassword(userpassword);
                                        AppSettings.setClientName(userclientname);
                                        AppSettings.setOrgName(userorgname);
                                        // The flags come straight from the card type: 24 sets
                                        // isOrgClient, 19 sets isAgent.
                                        AppSettings.setIsOrgClient(24 == usercardtype);
                                        AppSettings.setIsAgent(19 == usercardtype);
                                        AppSettings.setCardTypeId(usercardtype);
                                        AppSettings.setSMSConfirmed(true);
                                    }
                                }
                            }
                        } else {
                            //если одиночная авторизация
                            String userKey = "";
                            // A "User" value replaces the previous current key with itself;
                            // without one, the current key stays as it was.
                            if (outputs.containsKey("User")) {
                                userKey = outputs.get("User").toString();

                                //удаляем текущего пользователя
                                AppSettings.removeUserKey(keyUser);
                                AppSettings.addListUserKey(userKey);
                                AppSettings.setCurrentUserKey(userKey);
                            }

                            if (outputs.containsKey("User"))
                                AppSettings.setUser(outputs.get("User").toString());

                            if (outputs.containsKey("CardTypeId")) {
                                // Parsed from the string form, so a number or a string both work:
                                // "24" gives 24 and sets isOrgClient true.
                                long CardTypeId = Long.parseLong(outputs.get("CardTypeId").toString());
                                AppSettings.setCardTypeId(CardTypeId);
                                AppSettings.setIsOrgClient(24 == CardTypeId);
                                AppSettings.setIsAgent(19 == CardTypeId);
                            }

                            if (outputs.containsKey("Password"))
                                AppSettings.setPassword(outputs.get("Password").toString());
                        }

                        //ставим, что ввели смс код и аккаунт подключен
                        AppSettings.setSMSConfirmed(true);

                        //если добавляем пользователя
                        if (addUser && !appSettings.getUserKeyTemp().isEmpty())
                            AppSettings.setCurrentUserKey(appSettings.getUserKeyTemp());

                        // Runs only on success, after the current key may have been switched back
                        // to the temporary key during an add-user flow.
                        openMapFragment();

                    } else {
                        Toast.makeText(getActivity(), outputs.get("description").toString(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    tvError.setVisibility(View.VISIBLE);
                    etCode.setTextColor(getResources().getColor(R.color.textRed));
                }
                // Reached in every onCompleted path, so the field is re-enabled for another try
                // after a wrong code.
                hideLoading();
            }

            @Override
            public void onError(Throwable e) {
                // outputs is left as it was; only the loading state is reset.
                Toast.makeText(getActivity(), "error", Toast.LENGTH_SHORT).show();
                hideLoading();
            }

            @Override
            public void onNext(HashMap<String, Object> stringObjectHashMap) {
                outputs.clear();
                outputs.putAll(stringObjectHashMap);
            }
        };

        inputs.clear();
        if (AppSettings.getUserId() != 0)
            inputs.put("UserId", AppSettings.getUserId());
        // The phone comes from AppSettings, not from the fragment's phone argument, and is sent
        // only when non-empty.
        if (AppSettings.getPhone() != null && !AppSettings.getPhone().isEmpty())
            inputs.put("Phone", AppSettings.getPhone());
        // Only the digits are sent: "123456" is sent as typed, with any dashes removed.
        inputs.put("Code", etCode.getText().toString().replaceAll("\\D", ""));
        subscription = new ConfirmSMSCodeRequest(inputs).ConfirmSMSCodeData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Disabling etCode here is what stops the afterTextChanged watcher from submitting again.
     */
    private void showLoading() {
        tvError.setVisibility(View.GONE);
        etCode.setTextColor(getResources().getColor(R.color.blackNew));
        pbProgress.setVisibility(View.VISIBLE);
        etCode.setEnabled(false);
    }

    private void hideLoading() {
        pbProgress.setVisibility(View.GONE);
        etCode.setEnabled(true);
    }

    private void hideSoftKeyboard() {
        // Skips when the fragment is detached or nothing has focus, since both are needed to get a
        // window token.
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the latest request so its callbacks do not run after the fragment is gone.
        if (subscription != null)
            subscription.unsubscribe();
        super.onDestroy();
    }

    private void openMapFragment() {
        hideSoftKeyboard();
        // In the normal sign-in flow, CLEAR_TOP with CLEAR_TASK starts MainActivity in a fresh
        // task. When adding a user, the caller gets RESULT_OK instead.
        if (!addUser) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
        } else {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }
}
