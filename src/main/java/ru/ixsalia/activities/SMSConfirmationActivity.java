/*
 * Runs a two-step SMS registration screen: the user identifies by phone or card number, asks for a
 * code, then submits it. Each server call builds a parameter map and runs its request on the io
 * scheduler, with results delivered on the main thread. The last emitted map is kept until
 * onCompleted acts on its "code" entry. Codes "4" or "5" from the client query or authorisation
 * calls lead to login, which on "1" repeats the original request. All subscriptions share one
 * CompositeSubscription that onDestroy cancels, and showLoading/hideLoading swap a spinner with
 * the form around each call.
 */
package ru.ixsalia.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.github.pinball83.maskededittext.MaskedEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.commands.ConfirmSMSCodeRequest;
import ru.ixsalia.commands.GetAuthorisationRequest;
import ru.ixsalia.commands.GetClientQueryRequest;
import ru.ixsalia.commands.GetSMSCodeRequest;
import ru.ixsalia.commands.LoginRequest;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SMSConfirmationActivity extends BaseActivity {

    /**
     * Holds every request subscription made by this screen, so onDestroy can cancel them all with
     * one call.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    private Toolbar toolbar;

    private EditText etCard, etCode;
    private Button btnGetCode, btnConfirmCode;
    private MaskedEditText etPhone, etPassengerPhone;
    private LinearLayout llPassengerPhone, llConfirmRegister, llGetCode;
    private RadioGroup rgInfo;
    private RadioButton rbPhone, rbCard;
    private CheckBox cbPassengerPhone;
    private TextInputLayout tiPhone, tiCard;
    private TextView tvNoCode;
    private RelativeLayout loadingPanel, rlConfirm;
    /**
     * This constant and the next are tags passed to login to choose which request it repeats after
     * a successful login; they only need to differ from each other.
     */
    private static final int REQUEST_GET_AUTH = 1;
    private static final int REQUEST_GET_CLIENT_QUERY = 2;

    private AppSettings appSettings;

    private Subscriber subscriber;

    /**
     * The phone watcher treats any occurrence of this space in the field text as a position the
     * user has not filled yet.
     */
    private static final char SPACE_CHAR = ' ';
    private static final String SPACE_STRING = String.valueOf(SPACE_CHAR);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_confirmation);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is set after setSupportActionBar, because getSupportActionBar returns the
        // toolbar's bar only once it has been installed.
        getSupportActionBar().setTitle("Регистрация");
        appSettings = new AppSettings(this);

        // Must run before the listeners below are attached, since they use the view fields that
        // prepareView fills.
        prepareView();

        // One listener serves both radio buttons and shows only the input layout that matches the
        // chosen identifier, hiding the other; an id other than the two cases changes nothing.
        View.OnClickListener radioButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Get Selected RadioButton info
                RadioButton rb = (RadioButton) v;
                int selectedRadioButtonId = rb.getId();
                switch (selectedRadioButtonId) {
                    case R.id.rbPhone:
                        tiPhone.setVisibility(View.VISIBLE);
                        tiCard.setVisibility(View.GONE);
                        break;
                    case R.id.rbCard:
                        tiCard.setVisibility(View.VISIBLE);
                        tiPhone.setVisibility(View.GONE);
                        break;
                }
            }
        };
        rbCard.setOnClickListener(radioButtonClickListener);
        rbPhone.setOnClickListener(radioButtonClickListener);

        // The passenger phone field is editable only while the checkbox is ticked, and
        // getAuthorisation reads that field only in the same state.
        cbPassengerPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                etPassengerPhone.setEnabled(isChecked);
            }
        });


        // Reveals the passenger-phone block once the masked phone number is complete; nothing in
        // this watcher hides the block again if the number is later shortened.
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mask is complete once all 16 characters are filled and no placeholder spaces remain
                if (s.length() == 16) {
                    // Example: a 16-character masked text with every position typed has no space,
                    // so the block appears; the same length with one blank position left gives an
                    // index of at least 0 and nothing changes.
                    int spaceIndex = s.toString().indexOf(SPACE_STRING);
                    if (spaceIndex == -1) {
                        llPassengerPhone.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        etCard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Six characters is the same minimum the Get Code button checks for a card number,
                // so the block appears exactly when the card input becomes acceptable.
                if (s.length() >= 6) {
                    llPassengerPhone.setVisibility(View.VISIBLE);
                }
            }
        });

        // Validates the chosen identifier before any request: the phone branch needs exactly 10
        // unmasked digits, the card branch at least 6 characters. Example: 9 typed phone digits
        // give length 9, so only a toast appears and no request is sent.
        btnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbPhone.isChecked()) {
                    if (etPhone.getUnmaskedText() != null) {
                        if (etPhone.getUnmaskedText().length() == 10) {
                            showLoading();
                            getAuthorisation();
                        } else {
                            Toast.makeText(SMSConfirmationActivity.this, "Введите номер телефона.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(SMSConfirmationActivity.this, "Введите номер телефона.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (etCard.getText() != null) {
                        if (etCard.getText().length() >= 6) {
                            showLoading();
                            // The card branch starts two independent requests at once; each
                            // callback calls hideLoading on its own, so the spinner goes away when
                            // the first of them finishes.
                            getClientQuery(appSettings.getCurrentUserKey());
                            getAuthorisation();

                        } else {
                            Toast.makeText(SMSConfirmationActivity.this, "Введите номер карты.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(SMSConfirmationActivity.this, "Введите номер карты.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Asks the server to send the code again; the toast is shown at once, before any response
        // arrives.
        tvNoCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                GetSMS();
                Toast.makeText(SMSConfirmationActivity.this, "Повторный код отправлен.", Toast.LENGTH_SHORT).show();
            }
        });

        btnConfirmCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any non-empty code is sent; its length and content are left to the server to
                // check.
                if (etCode.getText().length() > 0) {
                    showLoading();
                    ConfirmSMS();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Requests still in flight are dropped, so their callbacks never touch a destroyed screen.
        compositeSubscription.unsubscribe();
        super.onDestroy();
    }

    /**
     * Looks up the client by card number, plus user id when one is stored. On code "1" it saves
     * the returned phone and client name; saveAccountType runs only when a phone was returned.
     */
    private void getClientQuery(final String userKey) {
        // onNext clears and refills this map, so onCompleted sees only the last emitted response.
        final HashMap<String, Object> response = new HashMap<>();
        Subscriber subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                // The raw stored value is compared with the string "1", so it matches only when
                // the server value is that string.
                if (response.get("code").equals("1")) {
                    if (response.get("OutClientPhone") != null) {
                        appSettings.setPhone(response.get("OutClientPhone").toString());
                        appSettings.saveAccountType(userKey, response);
                    }
                    if (response.get("OutClientName") != null) {
                        appSettings.setOutClientName(response.get("OutClientName").toString());
                    }
                } else if (response.get("code").equals("5") || response.get("code").equals("4")) {
                    // Session expired: log in again and retry
                    login(REQUEST_GET_CLIENT_QUERY);
                }

                // Runs after the login branch too, so the form reappears while the login request
                // is still running.
                hideLoading();
            }

            @Override
            public void onError(Throwable e) {
                hideLoading();
            }

            @Override
            public void onNext(HashMap<String, Object> data) {
                response.clear();
                response.putAll(data);
            }
        };

        HashMap<String, Object> params = new HashMap<>();

        // A user id of 0 is treated as none, and the key is then left out of the request.
        if (appSettings.getUserId() != 0) {
            params.put("UserId", appSettings.getUserId());
        }

        params.put("CardNumber", etCard.getText().toString());

        Subscription subscription = new GetClientQueryRequest(params).getClientQueryData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Sends the phone or card number, plus an optional passenger phone. When the reply asks for
     * SMS confirmation the form switches to code entry; otherwise any returned User and Password
     * are stored.
     */
    private void getAuthorisation() {
        final HashMap<String, Object> response = new HashMap<>();
        Subscriber subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                if (response.get("code").toString().equals("1")) {
                    if (response.get("code").toString().equals("1")) {
                        if (response.containsKey("SendSMSConfirm")) {
                            // Matches only when the stored value is the string "true"; any other
                            // value takes the branch that stores credentials.
                            if (response.get("SendSMSConfirm").equals("true")) {
                                llGetCode.setVisibility(View.GONE);
                                rlConfirm.setVisibility(View.VISIBLE);
                                hideSoftKeyboard();
                            } else {
                                if (response.containsKey("User")) {
                                    appSettings.setUser(response.get("User").toString());
                                }
                                if (response.containsKey("Password")) {
                                    appSettings.setPassword(response.get("Password").toString());
                                }
                            }
                        }
                    } else {
                        Toast.makeText(SMSConfirmationActivity.this, "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                    }
                } else if (response.get("code").equals("5") || response.get("code").equals("4")) {
                    // Session expired: log in again and retry
                    login(REQUEST_GET_AUTH);
                }
                hideLoading();
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(SMSConfirmationActivity.this, "error", Toast.LENGTH_SHORT).show();
                hideLoading();
            }

            @Override
            public void onNext(HashMap<String, Object> data) {
                response.clear();
                response.putAll(data);
            }
        };

        HashMap<String, Object> params = new HashMap<>();

        // A separate AppSettings instance is built for this call; the phone saved below goes
        // through it.
        AppSettings appSettings = new AppSettings(this);

        if (appSettings.getUserId() != 0) {
            params.put("UserId", appSettings.getUserId());
        }
        if (rbPhone.isChecked()) {
            // The "8" prefix plus the 10 unmasked digits forms the 11-digit number sent, for
            // example 9123456789 becomes 89123456789. It is saved to settings only when exactly 10
            // digits are present.
            params.put("ClientPhone", "8" + etPhone.getUnmaskedText());
            if (etPhone.getUnmaskedText() != null) {
                if (etPhone.getUnmaskedText().length() == 10) {
                    appSettings.setPhone("8" + etPhone.getUnmaskedText());
                }
            }
        } else {
            params.put("CardNumber", etCard.getText().toString());
        }

        // With the checkbox ticked, the passenger phone must have exactly 10 digits; otherwise a
        // toast is shown and the method returns before any request is made.
        if (cbPassengerPhone.isChecked()) {
            if (etPassengerPhone.getUnmaskedText().length() == 10) {
                params.put("PassengerPhone", "8" + etPassengerPhone.getUnmaskedText());
            } else {
                Toast.makeText(this, "Введен неверный номер клиента", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Subscription subscription = new GetAuthorisationRequest(params).getAuthorisationData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Binds every view field from the layout, then calls hideLoading so the form, not the spinner,
     * is visible at start.
     */
    private void prepareView() {
        etCode = findViewById(R.id.etCode);
        etCard = findViewById(R.id.etCard);
        etPassengerPhone = findViewById(R.id.etPassengerPhone);
        etPhone = findViewById(R.id.etPhone);
        btnGetCode = findViewById(R.id.btnGetCode);
        btnConfirmCode = findViewById(R.id.btnConfirmCode);
        rgInfo = findViewById(R.id.rgInfo);
        rbCard = findViewById(R.id.rbCard);
        rbPhone = findViewById(R.id.rbPhone);
        tiPhone = findViewById(R.id.tiPhone);
        tiCard = findViewById(R.id.tiCard);
        cbPassengerPhone = findViewById(R.id.cbPassengerPhone);
        tvNoCode = findViewById(R.id.tvNoCode);
        llConfirmRegister = findViewById(R.id.llConfirmRegister);
        llGetCode = findViewById(R.id.llGetCode);
        llPassengerPhone = findViewById(R.id.llPassengerPhone);
        loadingPanel = findViewById(R.id.loadingPanel);
        llPassengerPhone = findViewById(R.id.llPassengerPhone);
        rlConfirm = findViewById(R.id.rlConfirm);
        hideLoading();
    }

    /**
     * The retryRequest argument chooses which request is repeated after a successful login. Any
     * result other than "1" ends here without a retry.
     */
    private void login(final int retryRequest) {
        final HashMap<String, Object> response = new HashMap<>();
        Subscriber subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                // On success the loading panel is not hidden here, because the repeated request's
                // own callback hides it.
                if (response.get("code").toString().equals("1")) {
                    switch (retryRequest) {
                        case REQUEST_GET_CLIENT_QUERY:
                            getClientQuery(appSettings.getCurrentUserKey());
                            break;
                        case REQUEST_GET_AUTH:
                            getAuthorisation();
                            break;
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(SMSConfirmationActivity.this, "error", Toast.LENGTH_SHORT).show();
                hideLoading();
            }

            @Override
            public void onNext(HashMap<String, Object> data) {
                response.clear();
                response.putAll(data);
            }
        };

        Date now = new Date();
        // The Z pattern yields an offset such as +0300; inserting a colon two characters from the
        // end turns it into +03:00, giving an ISO-8601 style offset.
        String currentTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(now);
        StringBuffer buf = new StringBuffer(currentTime);
        buf.insert(currentTime.length() - 2, ":");
        currentTime = buf.toString();

        HashMap<String, Object> params = new HashMap<>();

        // User and Password are sent only when stored and non-empty; CurrentTime is always sent.
        if (appSettings.getUser() != null && !appSettings.getUser().isEmpty()) {
            params.put("User", appSettings.getUser());
        }

        if (appSettings.getPassword() != null && !appSettings.getPassword().isEmpty()) {
            params.put("Password", appSettings.getPassword());
        }
        params.put("CurrentTime", currentTime);

        Subscription subscription = new LoginRequest(params).getLoginData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Requests a new SMS code. The phone branch sends the unmasked digits as typed, with no
     * prefix; the card branch sends the phone already stored in settings by getClientQuery or
     * getAuthorisation. Code "1" shows the code entry area.
     */
    private void GetSMS() {
        final HashMap<String, Object> response = new HashMap<>();
        Subscriber subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                if (response.get("code").toString().equals("1")) {
                    llGetCode.setVisibility(View.GONE);
                    rlConfirm.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                } else {
                    Toast.makeText(SMSConfirmationActivity.this, "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                }
                hideLoading();
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(SMSConfirmationActivity.this, "error", Toast.LENGTH_SHORT).show();
                hideLoading();
            }

            @Override
            public void onNext(HashMap<String, Object> data) {
                response.clear();
                response.putAll(data);
            }
        };

        // The user id is added only when non-zero, the same rule as the other requests.
        HashMap<String, Object> params = new HashMap<>();

        if (appSettings.getUserId() != 0) {
            params.put("UserId", appSettings.getUserId());
        }

        if (rbPhone.isChecked()) {
            params.put("Phone", etPhone.getUnmaskedText());
        } else {
            params.put("Phone", appSettings.getPhone());
        }

        Subscription subscription = new GetSMSCodeRequest(params).GetSMSCodeData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Submits the typed code with the phone. On code "1" it stores User, CardTypeId and Password
     * when present, marks SMS as confirmed and closes the screen through regFinish; otherwise it
     * shows the server's description or a generic retry toast.
     */
    private void ConfirmSMS() {
        final HashMap<String, Object> response = new HashMap<>();
        Subscriber subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                hideSoftKeyboard();
                // A response with no "code" key falls through to the generic retry toast.
                if (response.containsKey("code")) {
                    if (response.get("code").toString().equals("1")) {

                        HashMap<String, Object> data = new HashMap<>();

                        if (response.containsKey("User")) {
                            appSettings.setUser(response.get("User").toString());
                        }
                        if (response.containsKey("CardTypeId")) {
                            // The value is parsed from its string form, so a non-numeric card type
                            // makes Long.valueOf throw inside this callback.
                            appSettings.setCardTypeId(Long.valueOf(response.get("CardTypeId").toString()));
                        }
                        if (response.containsKey("Password")) {
                            appSettings.setPassword(response.get("Password").toString());
                        }

                        appSettings.setSMSConfirmed(true);

                        Toast.makeText(SMSConfirmationActivity.this, "Успешно", Toast.LENGTH_SHORT).show();

                        regFinish();
                    } else if (response.get("description") != null) {
                        Toast.makeText(SMSConfirmationActivity.this, response.get("description").toString(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SMSConfirmationActivity.this, "Попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SMSConfirmationActivity.this, "Попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                }
                hideLoading();
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(SMSConfirmationActivity.this, "error", Toast.LENGTH_SHORT).show();
                hideLoading();
            }

            @Override
            public void onNext(HashMap<String, Object> data) {
                response.clear();
                response.putAll(data);
            }
        };

        HashMap<String, Object> params = new HashMap<>();

        if (appSettings.getUserId() != 0) {
            params.put("UserId", appSettings.getUserId());
        }

        if (rbPhone.isChecked()) {
            if (etPhone.getUnmaskedText() != null) {
                // The phone is left out of the request when the unmasked text is not exactly 10
                // digits; the card branch uses the phone stored in settings instead.
                if (etPhone.getUnmaskedText().length() == 10) {
                    params.put("Phone", "8" + etPhone.getUnmaskedText());
                }
            }
        } else {
            params.put("Phone", appSettings.getPhone());
        }

        // The code is sent exactly as typed, with no trimming.
        params.put("Code", etCode.getText().toString());

        Subscription subscription = new ConfirmSMSCodeRequest(params).ConfirmSMSCodeData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * This method and hideLoading are exact inverses: each shows one of the spinner and the form
     * and hides the other.
     */
    private void showLoading() {
        loadingPanel.setVisibility(View.VISIBLE);
        llConfirmRegister.setVisibility(View.GONE);
    }

    private void hideLoading() {
        llConfirmRegister.setVisibility(View.VISIBLE);
        loadingPanel.setVisibility(View.GONE);
    }

    @Override
    protected void hideSoftKeyboard() {
        // With no focused view there is no window token to pass, so nothing is done.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * The result is set before finish so the calling activity receives RESULT_OK; the temporary
     * and confirmed flags are stored before the screen closes.
     */
    private void regFinish() {
        setResult(RESULT_OK);
        appSettings.setIsTemp(true);
        appSettings.setSMSConfirmed(true);
        finish();
    }
}
