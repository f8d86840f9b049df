/*
 * Runs a two-mode login screen and sends the user on to the map screen once signed in or when they
 * skip sign-in. In phone mode the switch is off, and the login is "8" plus the 10 masked digits.
 * In corporate mode the switch is on, and the login is taken as typed. Three RxJava requests
 * (login, get SMS code, confirm SMS code) share the same inputs and outputs maps. Each request's
 * onNext replaces outputs and its onCompleted reads it. The SMS recovery path is a chain: the
 * phone is kept, the card is submitted and Login runs on stored credentials, GetSMS stores the
 * phone, and the next login tap runs ConfirmSMS.
 */
package ru.ixsalia.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.vicmikhailau.maskededittext.MaskedEditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.commands.ConfirmSMSCodeRequest;
import ru.ixsalia.commands.GetSMSCodeRequest;
import ru.ixsalia.commands.LoginRequest;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LoginFragment extends Fragment {

    private TextView tvGetPassLogin, tvPhoneLogin, tvPassLogin, tvNoReg,tvNoReg1;
    private MaskedEditText etPhoneLogin;
    private EditText etPassLogin, etCardLogin;
    private Switch sbCorp;
    public LinearLayout llLogin, llRememberPass;

    private AppSettings settings;

    private boolean isPassVisible = false;
    private ImageView ivShowPass;
    private Button btnSendPassLogin, btnLogIn;

    private RelativeLayout loadingLayout;

    /**
     * Holds every request started here so onDestroyView can drop them all together; the subscriber
     * and subscription fields only point at the latest one.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    private Subscriber subscriber;
    private Subscription subscription;
    /**
     * Request parameters, shared by Login, GetSMS and ConfirmSMS; GetSMS and ConfirmSMS clear it
     * before filling it, Login only overwrites its own keys.
     */
    private HashMap<String, Object> inputs = new HashMap<>();
    /**
     * Response of the latest request, copied in by onNext and read by the matching onCompleted.
     */
    private HashMap<String, Object> outputs = new HashMap<>();

    /**
     * Saved visibility of llLogin (slot 0) and llRememberPass (slot 1), taken by showLoading and
     * put back by hideLoading.
     */
    public int[] layoutVisibility;

    /**
     * Set to true once a card number is submitted and never reset on that path, so later login
     * taps run ConfirmSMS instead of a password login.
     */
    private boolean isRememberLayout = false;
    private AppSettings appSettings;
    /**
     * Login sent to the server: "8" plus 10 digits in phone mode, the raw unmasked text in
     * corporate mode.
     */
    private String phoneNumber;

    public LoginFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_login, container,
                false);

        appSettings= new AppSettings(getContext());

        // Must run before the switch check below, because it binds sbCorp, the labels and the
        // fields that are used next.
        prepareView(rootView);

        // Sets the initial mask, keyboard and labels from the switch's starting state; the
        // listener below repeats the same settings on every toggle and also clears the password
        // field.
        if (!sbCorp.isChecked()) {
            etPhoneLogin.setMask("+7-***-***-****");
            etPhoneLogin.setInputType(InputType.TYPE_CLASS_PHONE);
            tvPhoneLogin.setText("Номер телефона");
            tvPassLogin.setText("Код подтверждения/Пароль");
            tvGetPassLogin.setText("ПОЛУЧИТЬ КОД");
        } else {
            etPhoneLogin.setMask("*****************");
            etPhoneLogin.setInputType(InputType.TYPE_CLASS_NUMBER);
            tvPhoneLogin.setText("Логин");
            tvPassLogin.setText("Пароль");
            tvGetPassLogin.setText("НАПОМНИТЬ ПАРОЛЬ");
        }

        sbCorp.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            etPassLogin.setText("");
                            etPhoneLogin.setMask("+7-***-***-****");
                            etPhoneLogin.setInputType(InputType.TYPE_CLASS_PHONE);
                            tvPhoneLogin.setText("Номер телефона");
                            tvPassLogin.setText("Код подтверждения/Пароль");
                            tvGetPassLogin.setText("ПОЛУЧИТЬ КОД");
                        } else {
                            etPassLogin.setText("");
                            etPhoneLogin.setMask("*****************");
                            etPhoneLogin.setInputType(InputType.TYPE_CLASS_NUMBER);
                            // After the mask changes, this moves the cursor to the end of the text
                            // that is left.
                            etPhoneLogin.setSelection(etPhoneLogin.getText().length());
                            tvPhoneLogin.setText("Логин");
                            tvPassLogin.setText("Пароль");
                            tvGetPassLogin.setText("НАПОМНИТЬ ПАРОЛЬ");
                        }
                    }
                }
        );

        tvGetPassLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!sbCorp.isChecked()) {
                    // The phone mask has 10 placeholders, so a full entry gives 10 unmasked
                    // digits; for example, 10 digits become an 11-character phoneNumber beginning
                    // with "8".
                    if(etPhoneLogin.getUnMaskedText() != null && etPhoneLogin.getUnMaskedText().length() >= 10) {
                        phoneNumber = "8" + etPhoneLogin.getUnMaskedText();
                        llLogin.setVisibility(View.GONE);
                        // Swaps to the card-number panel; the phone kept in phoneNumber is what
                        // GetSMS later sends and stores.
                        llRememberPass.setVisibility(View.VISIBLE);}
                    else{
                                Toast.makeText(getActivity(),"Введите номер телефона",Toast.LENGTH_LONG).show();
                        etPhoneLogin.setSelection(etPhoneLogin.getText().length());
                    }
                }
                else {
                    Toast.makeText(getActivity(),"Корп клиент",Toast.LENGTH_LONG).show();
                }
            }
        });

        // Skipping sign-in clears the SMS-confirmed flag before leaving for the map; tvNoReg1
        // below does the same.
        tvNoReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appSettings.setSMSConfirmed(false);
                openMapFragment();
            }
        });

        tvNoReg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appSettings.setSMSConfirmed(false);
                openMapFragment();
            }
        });

        ivShowPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle decides by an exact match on the hidden-password type; any other type
                // counts as visible and is switched back to hidden.
                if (etPassLogin.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    etPassLogin.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Moves the cursor back to the end after the input type change.
                    etPassLogin.setSelection(etPassLogin.getText().length());
                    isPassVisible = true;
                } else {
                    etPassLogin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    etPassLogin.setSelection(etPassLogin.getText().length());
                    isPassVisible = false;
                }
            }
        });

        btnSendPassLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etCardLogin.getText().length() > 0) {
                    isRememberLayout = true;
                    // Login is started before showLoading, but its callbacks are delivered on the
                    // main thread after this handler returns, so the panel is always shown before
                    // they run.
                    Login();
                    showLoading();
                } else {
                    Toast.makeText(getActivity(), "Введите номер карты", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!sbCorp.isChecked()) {
                    // Phone mode needs all 10 digits here, while the get-code link accepts 10 or
                    // more.
                    if (etPhoneLogin.getUnMaskedText().length() == 10 &&
                            etPassLogin.getText().length() > 0) {
                        // After a code has been requested, the password field holds the SMS code,
                        // and this sends it for confirmation.
                        if(isRememberLayout) {
                            ConfirmSMS();
                            showLoading();
                        }
                        else
                        {
                            phoneNumber = "8" + etPhoneLogin.getUnMaskedText();
                            isRememberLayout = false;
                            Login();
                            showLoading();
                            Toast.makeText(getActivity(), "авторизация", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Заполните все поля!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (etPhoneLogin.getUnMaskedText().length() > 0
                            && etPassLogin.getText().length() > 0)

                    {
                        // The corporate login is sent without the "8" prefix.
                        phoneNumber = etPhoneLogin.getUnMaskedText();
                        Toast.makeText(getActivity(), "авторизация корп", Toast.LENGTH_SHORT).show();
                        isRememberLayout = false;
                        Login();
                        showLoading();

                    } else {
                        Toast.makeText(getActivity(), "Заполните все поля!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return rootView;
    }

    private void prepareView(View rootView) {
        sbCorp = (Switch) rootView.findViewById(R.id.sbCorpClient);
        btnSendPassLogin = (Button) rootView.findViewById(R.id.btnSendPassLogin);
        btnLogIn = (Button) rootView.findViewById(R.id.btnLogIn);

        tvPhoneLogin = (TextView) rootView.findViewById(R.id.tvPhoneLogin);
        tvPassLogin = (TextView) rootView.findViewById(R.id.tvPassLogin);
        tvGetPassLogin = (TextView) rootView.findViewById(R.id.tvGetPassLogin);

        etPhoneLogin = (MaskedEditText) rootView.findViewById(R.id.etPhoneLogin);
        // The phone mask is set here by default; onCreateView replaces it at once if the switch
        // starts on.
        etPhoneLogin.setMask("+7-***-***-****");

        etPassLogin = (EditText) rootView.findViewById(R.id.etPassLogin);
        etCardLogin=(EditText)rootView.findViewById(R.id.etCardLogin);

        llLogin = (LinearLayout) rootView.findViewById(R.id.llLogIn);
        llLogin.setVisibility(View.VISIBLE);

        llRememberPass=(LinearLayout)rootView.findViewById(R.id.llRememberPass);
        llRememberPass.setVisibility((View.GONE));


        tvNoReg = (TextView) rootView.findViewById(R.id.tvNoReg);
        tvNoReg1 = (TextView) rootView.findViewById(R.id.tvNoReg1);
        ivShowPass = (ImageView) rootView.findViewById(R.id.ivShowPass);

        loadingLayout = (RelativeLayout) rootView
                .findViewById(R.id.loadingPanel);

        // Captures the starting state (login visible, recovery panel gone) so the hideLoading call
        // below restores it.
        layoutVisibility=new int[2];
        layoutVisibility[0]=llLogin.getVisibility();
        layoutVisibility[1]=llRememberPass.getVisibility();

        hideLoading();

    }

    /**
     * Saves the panels' current visibility before hiding both, so hideLoading can return the user
     * to whichever panel was open.
     */
    private void showLoading(){
        loadingLayout.setVisibility(View.VISIBLE);
        layoutVisibility[0]=llLogin.getVisibility();
        layoutVisibility[1]=llRememberPass.getVisibility();
        llLogin.setVisibility(View.GONE);
        llRememberPass.setVisibility(View.GONE);
    }

    private void hideLoading(){
        loadingLayout.setVisibility(View.GONE);
        llLogin.setVisibility(layoutVisibility[0]);
        llRememberPass.setVisibility(layoutVisibility[1]);
    }


    @Override
    public void onDestroyView() {
        // Requests still running would otherwise report to views that are gone.
        compositeSubscription.clear();
        super.onDestroyView();
    }

    /**
     * Sends the login request; with isRememberLayout true it uses the stored credentials and, only
     * on code "1", goes on to GetSMS.
     */
    private void Login() {
        subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {


                if(isRememberLayout) {
                    // The loading panel stays up on this branch, because GetSMS keeps the spinner
                    // and its onCompleted hides it.
                    if (outputs.get("code").toString().equals("1")) {
                        appSettings.saveAsHashMap(outputs);
                        GetSMS();
                    } else {
                        hideLoading();
                        Toast.makeText(getActivity(), "Ошибка логина", Toast.LENGTH_SHORT).show();
                    }
                }
                else{

                    if(outputs.get("code").toString().equals("1")){
                        // Adds the credentials that were typed to the response before it is saved
                        // in settings.
                        outputs.put("User", phoneNumber);
                        outputs.put("Password", etPassLogin.getText().toString());
                        appSettings.saveAsHashMap(outputs);
                        openMapFragment();
                    }else{
                        Toast.makeText(getActivity(), "Ошибка логина", Toast.LENGTH_SHORT).show();
                    }

                    // Runs after openMapFragment too; it only changes this fragment's views.
                    hideLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(getActivity(),"error",Toast.LENGTH_SHORT).show();
                hideLoading();
            }

            @Override
            public void onNext(HashMap<String, Object>  loginData) {
                // Clearing first keeps keys from an earlier request out of this response.
                outputs.clear();
                outputs.putAll(loginData);
            }
        };

        Date now = new Date();

        // The pattern's Z writes the zone offset as four digits with a sign, so the ":" goes two
        // characters from the end: "+0300" becomes "+03:00".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String currentTime = sdf.format(now);

        // turn the "+hhmm" zone offset into "+hh:mm"
        currentTime = new StringBuffer(currentTime)
                .insert(currentTime.length() - 2, ":")
                .toString();

        if(!isRememberLayout) {
            inputs.put("User", phoneNumber);
            inputs.put("Password", etPassLogin.getText().toString());
        }
        else {
            // Stored credentials are used only when both are non-empty; otherwise User and
            // Password are not set here.
            settings = new AppSettings(getActivity());
            if(settings.getUser()!=null&&!settings.getUser().isEmpty()&&settings.getPassword()!=null&&!settings.getPassword().isEmpty())
            {
                inputs.put("User", settings.getUser());
                inputs.put("Password", settings.getPassword());
            }
        }
        inputs.put("CurrentTime", currentTime);

        subscription = new LoginRequest(inputs)
                .getLoginData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }


    /**
     * Asks the server to send an SMS code to phoneNumber; the first request must be Login with
     * isRememberLayout true.
     */
    private void GetSMS(){

        subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                llRememberPass.setVisibility(View.GONE);
                llLogin.setVisibility(View.VISIBLE);
                // Resets the saved visibility before hideLoading, so it shows the login panel
                // rather than restoring the recovery panel.
                layoutVisibility[0]=llLogin.getVisibility();
                layoutVisibility[1]=llRememberPass.getVisibility();

                // ConfirmSMS reads this stored phone back from settings.
                appSettings.setPhone(phoneNumber);

                hideLoading();
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(getActivity(),"error",Toast.LENGTH_SHORT).show();
                hideLoading();
            }

            @Override
            public void onNext(HashMap<String, Object> getSMSData) {
                outputs.clear();
                outputs.putAll(getSMSData);
            }
        };

        inputs.clear();

        // UserId is sent only when the stored value is non-zero.
        if(AppSettings.getUserId()!=0) inputs.put("UserId", AppSettings.getUserId());
        inputs.put("Phone", phoneNumber);

        subscription = new GetSMSCodeRequest(inputs)
                .GetSMSCodeData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Sends the typed SMS code together with the stored user id and phone; any "code" other than
     * "39" marks SMS as confirmed and opens the map.
     */
    private void ConfirmSMS(){

        subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                if (outputs.containsKey("code")) {
                    if (!outputs.get("code").toString().equals("39")) {
                        HashMap<String, Object> newData = new HashMap<>();
                        if (outputs.containsKey("User")) {
                            newData.put("User", outputs.get("User").toString());
                        }
                        if (outputs.containsKey("CardTypeId")) {
                            newData.put("CardTypeId", outputs.get("CardTypeId").toString());
                        }
                        if (outputs.containsKey("Password")) {
                            newData.put("Password", outputs.get("Password").toString());
                        }

                        appSettings.setSMSConfirmed(true);
                        openMapFragment();

                    } else {
                        // With code "39" the server's "description" text is shown instead of
                        // leaving the screen.
                        Toast.makeText(getActivity(), outputs.get("description").toString(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A response without "code" leaves the user on this screen to try again.
                    Toast.makeText(getActivity(), "Попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                }

                hideLoading();
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(getActivity(),"error",Toast.LENGTH_SHORT).show();
                hideLoading();
            }

            @Override
            public void onNext(HashMap<String, Object> ConfirmSMSData) {
                outputs.clear();
                outputs.putAll(ConfirmSMSData);
            }
        };

        settings = new AppSettings(getActivity());

        inputs.clear();
        if(settings.getUserId()!=0) inputs.put("UserId", settings.getUserId());
        if(settings.getPhone()!=null&&!settings.getPhone().isEmpty())inputs.put("Phone", settings.getPhone());
        // In recovery mode the password field holds the SMS code.
        inputs.put("Code", etPassLogin.getText().toString());

        subscription = new ConfirmSMSCodeRequest(inputs)
                .ConfirmSMSCodeData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }


    /**
     * Replaces whatever is in content_frame with a new MapFragment; there is no back-stack entry,
     * so Back does not return here.
     */
    private void openMapFragment() {
        Fragment fragment = new MapFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment).commit();
    }
}
