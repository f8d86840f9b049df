/*
 * Shows the client's card number, name, phone and, for organisation clients, company name, all
 * read from static AppSettings values, and lets the user edit the name. Pull-to-refresh runs
 * reloadClientSettings, which sends the user id and card number through GetClientQueryRequest on
 * an IO thread, keeps the emitted map in the shared response field and, on completion, writes the
 * returned fields back to AppSettings and redraws. Tapping the edit label switches to edit mode;
 * save sends the name through SetClientSettingsRequest, and cancel or a successful save leave edit
 * mode through closeEdit. Both requests reuse the inputs map, the response field and the
 * subscription field. setupView and setupSwipeRefreshLayout must run before anything that touches
 * the views.
 */
package ru.ixsalia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;

import ru.ixsalia.AppSettings;
import ru.ixsalia.KeyboardHelper;
import ru.ixsalia.R;
import ru.ixsalia.activities.MainActivity;
import ru.ixsalia.commands.GetClientQueryRequest;
import ru.ixsalia.commands.SetClientSettingsRequest;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Раздел с настройками.
 */
public class SettingsFragment extends Fragment {

    private EditText etName;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Last map delivered by onNext of whichever request is running; each subscriber's onCompleted
     * reads it from here.
     */
    private HashMap<String, Object> response;
    /**
     * Handle of the latest request, reload or save; it is cancelled in onDestroyView and before a
     * new reload starts.
     */
    private Subscription subscription;
    /**
     * Request parameters, cleared and refilled before each request because both requests share
     * this one map.
     */
    private HashMap<String,Object> inputs = new HashMap<>();
    private View vEdit;
    private View vCompany;
    private TextView tvCompany;
    private TextView tvPhone;
    private TextView tvCard;
    private TextView tvEditProfile;
    private Button btnCancel;
    private Button btnSave;
    private AppSettings appSettings;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view fields must be filled before the listeners below and closeEdit use them.
        setupView(view);
        setupSwipeRefreshLayout(view);
        appSettings = new AppSettings(getContext());
        // Edit mode turns off pull-to-refresh because a reload ends in showClientSettings, which
        // would overwrite the name being typed.
        tvEditProfile.setOnClickListener(v -> {
            swipeRefreshLayout.setEnabled(false);
            tvEditProfile.setVisibility(View.GONE);
            vEdit.setVisibility(View.VISIBLE);
            etName.setEnabled(true);
            etName.requestFocus();
            KeyboardHelper keyboard = new KeyboardHelper(getContext());
            keyboard.setImeVisibility(etName, true);

            // Moves the cursor past the last character, e.g. for a name of 4 characters the
            // selection is set to 4.
            if (etName.getText().length() > 0) {
                etName.setSelection(etName.getText().length());
            }
        });
        btnCancel.setOnClickListener(v -> closeEdit());
        btnSave.setOnClickListener(v -> setClientSettings());
        showClientSettings();
        // Starts in read-only mode: refresh enabled, field locked, edit buttons hidden.
        closeEdit();
    }

    private void setupSwipeRefreshLayout(View v) {
        swipeRefreshLayout = v.findViewById(R.id.swipe);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(true);
            reloadClientSettings();
        });
    }

    /**
     * Отоброжение данных пользователя.
     */
    private void showClientSettings(){

        // The company row is shown only for organisation clients; otherwise it is removed from the
        // layout.
        if (AppSettings.getIsOrgClient()) {
            vCompany.setVisibility(View.VISIBLE);
            tvCompany.setText(AppSettings.getOrgName());
        } else {
            vCompany.setVisibility(View.GONE);
        }

        // The card number is shown with a "№ " prefix.
        tvCard.setText("№ " + AppSettings.getCardNumber());
        etName.setText(AppSettings.getOutClientName());
        tvPhone.setText(AppSettings.getPhone());
    }


    @Override
    public void onDestroyView() {
        // A reload or save still running would otherwise report to views that are gone.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroyView();
    }

    /**
     * Обновление инфы о клиенте.
     */
    private void reloadClientSettings() {
        // Cancels a running reload or save so that the field holds only one live request and an
        // older one cannot overwrite response.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

        // onNext only stores the map; onCompleted acts on it. Fields are applied only when code is
        // "1", and each key only when present, so a missing key keeps the stored value. The
        // refresh indicator is stopped after completion and after an error.
        Subscriber<HashMap<String, Object>> subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                if (response.get("code").equals("1")) {

                    if (response.get("OutCardNumber") != null) {
                        String cardNumberAsString = response.get("OutCardNumber").toString();
                        // Stored both as the raw string and as a number. The string comes first,
                        // because Long.parseLong throws NumberFormatException for non-numeric text
                        // or values outside the long range.
                        AppSettings.setCardNumberString(cardNumberAsString);
                        // Card number is stored both as text and as a long.
                        AppSettings.setCardNumber(Long.parseLong(cardNumberAsString));
                    }

                    if (response.get("OutClientName") != null) {
                        String clientName = response.get("OutClientName").toString();
                        // Goes through saveClientName so the drawer shows the new name as well.
                        saveClientName(clientName);
                    }


                    if (response.get("OutClientPhone") != null) {
                        AppSettings.setPhone(response.get("OutClientPhone").toString());
                    }

                    if (response.get("Balls") != null) {
                        AppSettings.setUserBonus(response.get("Balls").toString());
                    }

                    if (response.get("OutCardTypeStr") != null) {
                        AppSettings.setCardTypeName(response.get("OutCardTypeStr").toString());
                    }

                    // Redraws once, after all returned fields have been stored.
                    showClientSettings();

                }

                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onNext(HashMap<String, Object> data) {
                response = data;
            }
        };

        // Clearing drops a ClientName left over from a save, so only UserId and CardNumber are
        // sent.
        inputs.clear();
        // UserId is sent only when it is nonzero; CardNumber is always sent.
        if(AppSettings.getUserId() != 0) {
            inputs.put("UserId", AppSettings.getUserId());
        }

        inputs.put("CardNumber", AppSettings.getCardNumber());

        // The request runs on an IO thread and its results arrive on the main thread, so the
        // subscriber can touch views.
        subscription = new GetClientQueryRequest(inputs)
                .getClientQueryData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }


    /**
     * Переопределение имени клиента.
     * @param clientName  новое имя.
     */
    private void saveClientName(String clientName) {
        // Stores the name first so that refreshDrawer, reading it back through MainActivity, sees
        // the new value.
        AppSettings.setOutClientName(clientName);
        refreshDrawer();
    }

    /**
     * Обновление данных в шторке.
     */
    private void refreshDrawer() {
        // The drawer is updated only when the host is MainActivity; any other host is left
        // untouched.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setClientName();
        }
    }


    /**
     * Исправление настроек.
     */
    private void setClientSettings() {
        // The text is read once at click time and captured, so a successful save stores exactly
        // the name that was sent.
        final String clientName = etName.getText().toString();

        Subscriber<HashMap<String, Object>> subscriber  = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {

                // On code "1" the name is stored and edit mode closed; otherwise the server's
                // description, or a default message when it is missing, is shown and edit mode
                // stays open for another try.
                if (response.get("code").equals("1")) {
                    saveClientName(clientName);
                    closeEdit();

                } else {
                    String description = response.get("description") == null ? "Произошла ошибка" : response.get("description").toString();
                    Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                // On a failed request the form stays in edit mode with the typed text.
                Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(HashMap<String, Object> data) {
                response = data;
            }
        };

        // Clearing drops the CardNumber left over from a reload, so only UserId and ClientName are
        // sent.
        inputs.clear();

        if(AppSettings.getUserId() != 0) {
            inputs.put("UserId",AppSettings.getUserId());
        }

        inputs.put("ClientName",clientName);

        subscription = new SetClientSettingsRequest(inputs)
                .setClientSettings()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }


    /**
     * Инициализация вьюх.
     * @param view вью.
     */
    private void setupView(View view){
        vEdit = view.findViewById(R.id.vEdit);
        vCompany = view.findViewById(R.id.vCompany);
        tvCompany = view.findViewById(R.id.tvCompany);
        tvCard = view.findViewById(R.id.tvCard);
        tvPhone = view.findViewById(R.id.tvPhone);
        etName = view.findViewById(R.id.etName);
        tvEditProfile = view.findViewById(R.id.tvEditProfile);
        btnCancel = view.findViewById(R.id.btnCancel);
        btnSave = view.findViewById(R.id.btnSave);
    }


    /**
     * Обработчик нажатия отмены.
     */
    private void closeEdit() {
        // Leaves edit mode: re-enables refresh, hides the keyboard and locks the field.
        swipeRefreshLayout.setEnabled(true);
        KeyboardHelper keyboard = new KeyboardHelper(getContext());
        keyboard.setImeVisibility(etName, false);
        etName.setEnabled(false);
        // Resets the field to the stored name, so cancel discards typed text; after a successful
        // save the new name was stored first, so it stays.
        showClientSettings();
        tvEditProfile.setVisibility(View.VISIBLE);
        vEdit.setVisibility(View.GONE);
    }
}
