/*
 * Collects a phone number, logs in with the app's default credentials, then requests an SMS code
 * for that number and finally hands over to EnterCodeFragment. A tap on the register button checks
 * the number, swaps the button for a progress bar and calls login(). Its completion stores the new
 * user key in AppSettings and calls GetSMS(), whose completion opens the code screen. Both
 * requests share the inputs and outputs maps, each clearing them before use, and every
 * subscription goes into one CompositeSubscription. The addUser argument marks adding another
 * account: a number already stored is refused, and the previous current user key is kept as a
 * temporary key.
 */
package ru.ixsalia.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.pinball83.maskededittext.MaskedEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.commands.GetSMSCodeRequest;
import ru.ixsalia.commands.LoginRequest;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class EnterPhoneFragment extends Fragment {

    /**
     * True when another account is being added rather than the first sign-in; read from the
     * arguments in onCreate and passed on to EnterCodeFragment.
     */
    private boolean addUser = false;
    private AppSettings appSettings;

    private Button btnRegister;
    private MaskedEditText etPhone;
    private TextView tvLicence;
    private ProgressBar pbProgress;

    /**
     * Holds the subscriber of the request now running; login and GetSMS each replace it.
     */
    private Subscriber subscriber;
    /**
     * Gathers each request's subscription so onDestroyView can cancel them all together.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Request parameters, refilled from empty before each request.
     */
    private HashMap<String,Object> inputs = new HashMap<>();
    /**
     * Response of the latest request: onNext replaces its contents and onCompleted reads the
     * "code" entry, where "1" means success.
     */
    private HashMap<String,Object> outputs = new HashMap<>();

    /**
     * Stores addUser in the arguments under "addUser", the key onCreate reads back; a fragment
     * made without arguments keeps false.
     */
    public static EnterPhoneFragment newInstance(boolean addUser) {
        EnterPhoneFragment fragment = new EnterPhoneFragment();
        Bundle args = new Bundle();

        args.putBoolean("addUser",addUser);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            addUser =  getArguments().getBoolean("addUser",false);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_enter_phone, container, false);

        appSettings = new AppSettings(getContext());

        prepareView(v);

        // The button stays disabled until the text watcher sees a full number.
        btnRegister.setEnabled(false);
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts every digit in the field's displayed text, dropping all other characters;
                // only exactly 11 digits enable the button.
                btnRegister.setEnabled(s.toString().replaceAll("\\D", "").length() == 11);
            }
        });

        btnRegister.setOnClickListener(v1 -> {

            // The click handler checks the unmasked value on its own: it must be 10 digits,
            // otherwise a toast asks for the number.
            if(etPhone.getUnmaskedText() != null){
                if(etPhone.getUnmaskedText().length()==10){
                    if(addUser){
                        // Stored user keys are "8" plus the 10 digits, so 9000000000 becomes
                        // 89000000000; the new number is put in that form before the duplicate
                        // check, and a null list counts as no accounts.
                        ArrayList<String> listUserKeys = AppSettings.getListUserKey();
                        String newUser = etPhone.getUnmaskedText();
                        String newUserKey = "8" + newUser;
                        if(listUserKeys != null && listUserKeys.contains(newUserKey)){
                            new AlertDialog.Builder(requireActivity())
                                .setTitle("Ошибка добавления аккаунта")
                                .setMessage(String.format("Аккаунт +7%s уже добавлен в приложение. " +
                                               "Вы можете выбрать его на главном экране или в боковом меню.", newUser))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                        }else{
                            // The button is hidden before the request starts, so it cannot be
                            // tapped again while the request is in flight. onError, a failed login,
                            // or completion of the SMS request, shows it again.
                            showLoading();
                            login();
                        }
                    }else{
                        // Outside add-account mode no duplicate check is made and the login always
                        // starts.
                        showLoading();
                        login();

                    }
                }else {
                    Toast.makeText(getActivity(), "Введите номер телефона.", Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(getActivity(), "Введите номер телефона.", Toast.LENGTH_SHORT).show();
            }
        });

        tvLicence.setOnClickListener(v1 -> {
        });

        return v;
    }

    private void prepareView(View v) {
        btnRegister = v.findViewById(R.id.btnRegister);
        etPhone     = v.findViewById(R.id.etPhone);
        tvLicence   = v.findViewById(R.id.tvLicence);

        // The span offsets below index into this exact text, so they must be recounted if it
        // changes.
        SpannableString ss = new SpannableString("Нажимая ВХОД, Вы соглашаетесь с\nусловиями оказания услуг и\nусловиями обработки данных.");

        ClickableSpan cAgreement = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openOfferFragment();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(EnterPhoneFragment.this.getResources().getColor(R.color.hintTextNew));
            }
        };
        ClickableSpan cPrivacy   = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openPrivacyFragment();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(EnterPhoneFragment.this.getResources().getColor(R.color.hintTextNew));
            }
        };
        // Index 32 is the first character after the first line break, and 32 to 56 covers the
        // 24-character phrase that ends before " и"; 59 to 85 covers the 26 characters after the
        // second break, stopping before the final period.
        ss.setSpan(cAgreement,  32, 56, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(cPrivacy  ,  59, 85, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvLicence.setText(ss, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        tvLicence.setMovementMethod(LinkMovementMethod.getInstance());

        pbProgress  = v.findViewById(R.id.pbProgress);

        // The screen starts with the button shown and the progress bar hidden.
        hideLoading();
    }

    @Override
    public void onDestroyView() {
        // Requests still running would otherwise report to views that are gone.
        subscriptions.clear();
        super.onDestroyView();
    }

    private void login() {

        // On success the current user key is switched to the entered number before the SMS request
        // starts, so GetSMS runs for the new account.
        subscriber = new Subscriber<HashMap<String, Object>>() {

            @Override
            public void onCompleted() {
                    if(outputs.get("code").toString().equals("1")){
                        if(addUser){
                            // In add-account mode the previous current key is saved as the
                            // temporary key before the next line overwrites it.
                            AppSettings.setTempUserKey(AppSettings.getCurrentUserKey());
                        }
                        AppSettings.setCurrentUserKey("8"+etPhone.getUnmaskedText());
                        AppSettings.addListUserKey("8"+etPhone.getUnmaskedText());
                        // The whole login response is persisted before GetSMS starts.
                        AppSettings.saveAsHashMap(outputs);
                        GetSMS();
                    }else{
                        hideLoading();
                        Toast.makeText(getActivity(), "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                    }
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(getActivity(), "error", Toast.LENGTH_SHORT).show();
                hideLoading();
            }

            @Override
            public void onNext(HashMap<String, Object> data) {
                outputs.clear();
                outputs.putAll(data);
            }

        };

        // CurrentTime is the device time with a colon put into the zone offset: SimpleDateFormat's
        // Z gives an offset such as +0300, and inserting ":" two characters before the end turns
        // it into +03:00.
        Date date = new Date();
        SimpleDateFormat strFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String strDate = strFormat.format(date);
        String sysDate = new StringBuffer(strDate).insert(strDate.length() - 2, ":").toString();

        inputs.clear();

        String user = AppSettings.getDefaultUser();
        String pass = AppSettings.getDefaultPassword();
        // Credentials are sent only when both are non-empty; otherwise the request carries
        // CurrentTime alone.
        if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass)) {
            inputs.put("User", user);
            inputs.put("Password", pass);
        }

        inputs.put("CurrentTime", sysDate);

        // The request runs on the io scheduler and delivers its callbacks on the main thread,
        // where the views are touched.
        Subscription subscription = new LoginRequest(inputs).getLoginData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        subscriptions.add(subscription);
    }

    private void GetSMS() {
        subscriber = new Subscriber<HashMap<String, Object>>() {

            @Override
            public void onCompleted() {
                hideLoading();
                // hideLoading runs first, so the button comes back whether or not the code was
                // sent.
                if (outputs.get("code").toString().equals("1")) {
                    AppSettings.setPhone("8" + etPhone.getUnmaskedText());
                    openConfirmFragment();
                }else{
                    Toast.makeText(getActivity(), "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(getActivity(), "error", Toast.LENGTH_SHORT).show();
                hideLoading();
            }

            @Override
            public void onNext(HashMap<String, Object> data) {
                outputs.clear();
                outputs.putAll(data);
            }

        };

        inputs.clear();

        // A user id of 0 is treated as absent and is not sent.
        if (AppSettings.getUserId() != 0) {
            inputs.put("UserId", AppSettings.getUserId());
        }

        // Phone uses the same "8" plus 10 digits form as the user keys.
        inputs.put("Phone", "8" + etPhone.getUnmaskedText());

        Subscription subscription = new GetSMSCodeRequest(inputs)
                .GetSMSCodeData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        subscriptions.add(subscription);
    }

    private void showLoading() {
        btnRegister.setVisibility(View.GONE);
        pbProgress.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        btnRegister.setVisibility(View.VISIBLE);
        pbProgress.setVisibility(View.GONE);
    }

    /**
     * Passes the 11-character phone and the addUser flag to EnterCodeFragment, which replaces this
     * fragment in content_frame2.
     */
    private void openConfirmFragment() {

        Bundle arguments = new Bundle();
        arguments.putString("phone", "8" + etPhone.getUnmaskedText());
        arguments.putBoolean("addUser", addUser);

        Fragment newFragment = new EnterCodeFragment();
        newFragment.setArguments(arguments);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Replace whatever is in content_frame2 with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.content_frame2, newFragment);
        transaction.addToBackStack(null);
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        // Commit the transaction
        transaction.commit();
    }

    /**
     * Opens the public offer page in WebviewSellsFragment; reached from the first clickable span.
     */
    private void openOfferFragment() {
        WebviewSellsFragment fragment = WebviewSellsFragment.getInstance("https://www.cab-operator.example/oferta", "Публичная оферта");

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Replace whatever is in content_frame2 with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.content_frame2, fragment);
        transaction.addToBackStack(null);
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        // Commit the transaction
        transaction.commit();
    }
    /**
     * Works like openOfferFragment, for the privacy page linked from the second span.
     */
    private void openPrivacyFragment() {
        WebviewSellsFragment fragment = WebviewSellsFragment.getInstance("https://www.cab-operator.example/konfidencialnost","Конфиденциальность информации");

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Replace whatever is in content_frame2 with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.content_frame2, fragment);
        transaction.addToBackStack(null);
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        // Commit the transaction
        transaction.commit();
    }
}
