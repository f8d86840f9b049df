/*
 * Lets the user split an order's price between two payment methods. onCreate reads the price, all
 * pay methods and the allowed mix pairs from the intent and fills the primary spinner. Each
 * primary choice refills the secondary spinner with the methods paired to it, and each secondary
 * choice looks up the matching pair and sets up the split panel. The seek bar and the two number
 * fields are kept in step: the seek bar listener rewrites both fields, and each field's watcher is
 * given the seek bar, the opposite field and that same listener. apply returns the chosen methods,
 * the pair and both amounts under the public keys, which are also the keys used to restore an
 * earlier choice.
 */
package ru.ixsalia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.annimon.stream.Objects;
import com.annimon.stream.Stream;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import ru.ixsalia.R;
import ru.ixsalia.activities.mixpay.MixPayTextWatcher;
import ru.ixsalia.commands.GetMixPayMethodsRequest;
import ru.ixsalia.commands.GetPayMethodsRequest;

import timber.log.Timber;

public class MixPayActivity extends BaseActivity {

    /**
     * Private keys carry only the launch data; the public keys below serve both the restoring
     * launch intent and the result intent, so a caller reads the result with the names it passes
     * back in.
     */
    private static final String KEY_ORDER_PRICE = "KEY_ORDER_PRICE";
    private static final String KEY_PAY_METHODS = "KEY_PAY_METHODS";
    private static final String KEY_MIX_PAY_METHODS = "KEY_MIX_PAY_METHODS";

    public static final String KEY_PRIMARY_PAY_METHOD = "KEY_PRIMARY_PAY_METHOD";
    public static final String KEY_SECONDARY_PAY_METHOD = "KEY_SECONDARY_PAY_METHOD";
    public static final String KEY_MIX_PAY_METHOD = "KEY_MIX_PAY_METHOD";
    public static final String KEY_PRIMARY_MONEY = "KEY_PRIMARY_MONEY";
    public static final String KEY_SECONDARY_MONEY = "KEY_SECONDARY_MONEY";

    /**
     * Null when the caller leaves it out; setupMixPayPanel then hides the split panel instead of
     * using it.
     */
    private BigDecimal orderPrice;
    /**
     * onSecondaryChanged filters by primaryPayMethod, so onPrimaryChanged must have set it first.
     */
    private GetPayMethodsRequest.PayMethod primaryPayMethod, secondaryPayMethod;
    private List<GetPayMethodsRequest.PayMethod> payMethods;
    private List<GetMixPayMethodsRequest.MixPayMethod> mixPayMethods;
    /**
     * Set only in setupMixPayPanel and null when no pair applies; apply uses it to choose between
     * RESULT_OK and RESULT_CANCELED, and setupPreviousValues uses it to choose 100 or the price as
     * the expected total.
     */
    private GetMixPayMethodsRequest.MixPayMethod selectedMixPayMethod;


    private Spinner spPrimary;
    private Spinner spSecondary;
    ArrayAdapter<GetPayMethodsRequest.PayMethod> primaryAdapter;
    ArrayAdapter<GetPayMethodsRequest.PayMethod> secondaryAdapter;

    private SeekBar sbMixPay;

    private EditText etMixPayBase;
    private EditText etMixPaySecondary;
    private FloatingActionButton fabApply;
    private Toolbar toolbar;

    /**
     * One listener is shared: it is set on the seek bar in setupMixPayPanel and also handed to
     * both watchers.
     */
    private SeekBar.OnSeekBarChangeListener mixPaySeekBarListener;

    /**
     * Created while the activity is built on the main thread, so the delayed restore steps run on
     * that thread.
     */
    private Handler handler = new Handler();

    private MixPayTextWatcher mixPayBaseWatcher;
    private MixPayTextWatcher mixPaySecondaryWatcher;


    public static Intent getCallingIntent(Activity activity, BigDecimal orderPrice, List<GetPayMethodsRequest.PayMethod> payMethods,
            List<GetMixPayMethodsRequest.MixPayMethod> mixPayMethods) {
        // The lists are cast to Serializable, so the caller must pass List implementations that
        // are serializable or the cast throws ClassCastException.
        final Intent intent = new Intent(activity, MixPayActivity.class);
        intent.putExtra(KEY_ORDER_PRICE, orderPrice);
        intent.putExtra(KEY_PAY_METHODS, (Serializable) payMethods);
        intent.putExtra(KEY_MIX_PAY_METHODS, (Serializable) mixPayMethods);

        return intent;
    }

    /**
     * The earlier amounts are restored only if primaryMoney + secondaryMoney equals orderPrice's
     * whole roubles (100 for a percent mix). For example, with a price of 500, 300 + 200 is restored,
     * but 300 + 150 is ignored and the pair's initial mix is kept.
     */
    public static Intent getCallingIntent(Activity activity, BigDecimal orderPrice, List<GetPayMethodsRequest.PayMethod> payMethods,
            List<GetMixPayMethodsRequest.MixPayMethod> mixPayMethods, GetPayMethodsRequest.PayMethod primaryMethod,
            GetPayMethodsRequest.PayMethod secondaryMethod, GetMixPayMethodsRequest.MixPayMethod mixPayMethod, int primaryMoney, int secondaryMoney) {
        final Intent intent = new Intent(activity, MixPayActivity.class);
        intent.putExtra(KEY_ORDER_PRICE, orderPrice);
        intent.putExtra(KEY_PAY_METHODS, (Serializable) payMethods);
        intent.putExtra(KEY_MIX_PAY_METHODS, (Serializable) mixPayMethods);
        intent.putExtra(KEY_PRIMARY_PAY_METHOD, primaryMethod);
        intent.putExtra(KEY_SECONDARY_PAY_METHOD, secondaryMethod);
        intent.putExtra(KEY_MIX_PAY_METHOD, mixPayMethod);
        // Stored as int extras; onCreate reads a missing one as 0.
        intent.putExtra(KEY_PRIMARY_MONEY, primaryMoney);
        intent.putExtra(KEY_SECONDARY_MONEY, secondaryMoney);

        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mix_pay);

        // Order matters below: the adapters and watchers must exist before setupPreviousValues,
        // which is called last.
        orderPrice = (BigDecimal) getIntent().getSerializableExtra(KEY_ORDER_PRICE);
        payMethods = (List<GetPayMethodsRequest.PayMethod>) getIntent().getSerializableExtra(KEY_PAY_METHODS);
        mixPayMethods = (List<GetMixPayMethodsRequest.MixPayMethod>) getIntent().getSerializableExtra(KEY_MIX_PAY_METHODS);

        // Both are null after the first getCallingIntent, and then setupPreviousValues restores
        // nothing.
        GetPayMethodsRequest.PayMethod primary = (GetPayMethodsRequest.PayMethod) getIntent().getSerializableExtra(KEY_PRIMARY_PAY_METHOD);
        GetPayMethodsRequest.PayMethod secondary = (GetPayMethodsRequest.PayMethod) getIntent().getSerializableExtra(KEY_SECONDARY_PAY_METHOD);
        int primaryMoney = getIntent().getIntExtra(KEY_PRIMARY_MONEY, 0);
        int secondaryMoney = getIntent().getIntExtra(KEY_SECONDARY_MONEY, 0);

        toolbar = findViewById(R.id.toolbar);
        setupToolBar();

        spPrimary = findViewById(R.id.spPrimaryType);
        spSecondary = findViewById(R.id.spSecondaryType);
        fabApply = findViewById(R.id.fabApply);
        fabApply.setOnClickListener(view -> {
            apply();
        });

        primaryAdapter = new ArrayAdapter<>(spPrimary.getContext(), android.R.layout.simple_spinner_dropdown_item);
        spPrimary.setAdapter(primaryAdapter);

        secondaryAdapter = new ArrayAdapter<>(spSecondary.getContext(), android.R.layout.simple_spinner_dropdown_item);
        spSecondary.setAdapter(secondaryAdapter);

        // The spinner reports each selection through this listener, which refills the secondary
        // list for the chosen primary.
        spPrimary.setOnItemSelectedListener(primaryOnItemSelectedListener);
        primaryAdapter.addAll(payMethods);
        primaryAdapter.notifyDataSetChanged();

        spSecondary.setOnItemSelectedListener(secondaryOnItemSelectedListener);

        sbMixPay = findViewById(R.id.sbMixPay);
        etMixPayBase = findViewById(R.id.etMixPayBase);
        etMixPaySecondary = findViewById(R.id.etMixPaySecondary);

        // The flag is true only for the base field's watcher; each watcher is given the field on
        // the other side.
        mixPayBaseWatcher = new MixPayTextWatcher(sbMixPay, etMixPaySecondary, true);
        mixPaySecondaryWatcher = new MixPayTextWatcher(sbMixPay, etMixPayBase, false);

        mixPayBaseWatcher.setOtherPayTypeWatcher(mixPaySecondaryWatcher);
        mixPaySecondaryWatcher.setOtherPayTypeWatcher(mixPayBaseWatcher);

        mixPaySeekBarListener = new SeekBar.OnSeekBarChangeListener() {


            // Both fields are rewritten whether or not the user moved the bar: base gets the
            // progress, secondary the rest. For example, max 500 and progress 120 give 120 and
            // 380.
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Во избежание зацикливания при изменении слушатель удаляется и добавляется заново
                etMixPayBase.removeTextChangedListener(mixPayBaseWatcher);
                etMixPaySecondary.removeTextChangedListener(mixPaySecondaryWatcher);

                etMixPayBase.setText(String.valueOf(progress));
                etMixPaySecondary.setText(String.valueOf(seekBar.getMax() - progress));

                etMixPayBase.addTextChangedListener(mixPayBaseWatcher);
                etMixPaySecondary.addTextChangedListener(mixPaySecondaryWatcher);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

            }

        };

        // обновление сикбара при смене current value
        mixPayBaseWatcher.setSeekBarChangeListener(mixPaySeekBarListener);
        mixPaySecondaryWatcher.setSeekBarChangeListener(mixPaySeekBarListener);

        // Runs last so that both adapters, the watchers and the seek bar listener already exist.
        setupPreviousValues(primary, secondary, primaryMoney, secondaryMoney);

    }

    private AdapterView.OnItemSelectedListener primaryOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // position indexes primaryAdapter, which holds payMethods in their given order.
            onPrimaryChanged(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private AdapterView.OnItemSelectedListener secondaryOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            onSecondaryChanged(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Fills the secondary list with the pay methods that appear as payId2 in mix methods whose
     * payId1 is the chosen primary. Duplicates are skipped. If nothing matches, the list stays
     * empty, the panel is hidden and no mix pair is selected.
     */
    private void onPrimaryChanged(int position) {
        Timber.d("MIX_PAY: onPrimaryChanged %d", position);
        // A primary with no mix entry leaves the secondary list empty.
        primaryPayMethod = primaryAdapter.getItem(position);

        List<GetPayMethodsRequest.PayMethod> items = new ArrayList<>();

        // Results follow the order of the mix entries first and then of payMethods. For example,
        // entries (A,B), (A,C), (A,B) with primary A yield [B, C], as contains skips the second B.
        for (GetMixPayMethodsRequest.MixPayMethod m : mixPayMethods) {
            if (Objects.equals(m.getPayId1(), primaryPayMethod.getId())) {
                for (GetPayMethodsRequest.PayMethod p : payMethods) {
                    if (Objects.equals(m.getPayId2(), p.getId()) && !items.contains(p)) {
                        items.add(p);
                    }
                }
            }
        }

        secondaryAdapter.clear();
        secondaryAdapter.addAll(items);
        secondaryAdapter.notifyDataSetChanged();

        if (secondaryAdapter.getCount() > 0) {
            // A spinner does not report selecting the position it already holds, so when it is
            // already at 0 the handler is called directly to match the new list.
            if (spSecondary.getSelectedItemPosition() != 0) {
                spSecondary.setSelection(0); // автоматический вызов onSecondaryChanged(0)
            } else {
                onSecondaryChanged(0);
            }
        } else {
            // Passing null clears selectedMixPayMethod, so apply will then return RESULT_CANCELED.
            setupMixPayPanel(null);
        }

    }

    /**
     * Установка предыдущих составных вариантов оплаты при наличии.
     */
    private void setupPreviousValues(GetPayMethodsRequest.PayMethod primary, GetPayMethodsRequest.PayMethod secondary, int primaryMoney, int secondaryMoney) {
        Timber.d("MIX_PAY: setupPreviousValues");

        // Listeners are detached only while the synchronous setSelection call runs and are
        // attached again before the posted steps run.
        spPrimary.setOnItemSelectedListener(null);
        spSecondary.setOnItemSelectedListener(null);

        // If either method is missing or the primary is not in the list, the spinners keep their
        // default choice and no amounts are restored.
        if (primary != null && secondary != null) {
            int primaryIndex = indexOf(primary, primaryAdapter);
            if (primaryIndex != -1) {
                spPrimary.setSelection(primaryIndex);
                handler.postDelayed(() -> {  // задержка для обеспечения полноценного перекрчета адаптера внутри спиннера
                    // Looked up only after the delay, once the primary choice has refilled
                    // secondaryAdapter; if the earlier secondary is not in it, the restore stops
                    // here.
                    int secondaryIndex = indexOf(secondary, secondaryAdapter);
                    if (secondaryIndex == -1) return;

                    spSecondary.setSelection(secondaryIndex);
                    // The second wait lets onSecondaryChanged pick the pair and fill the panel
                    // with its initial mix before the earlier amounts overwrite the fields.
                    handler.postDelayed(() -> {
                        // In percent mode the parts add up to 100, otherwise to the whole roubles
                        // of the price.
                        if ((selectedMixPayMethod != null && selectedMixPayMethod.isPercent() ? 100 : orderPrice.intValue())
                                == primaryMoney + secondaryMoney) {
                            // Set while the field watchers are attached, unlike the writes in
                            // setupMixPayPanel.
                            etMixPayBase.setText(String.valueOf(primaryMoney));
                            etMixPaySecondary.setText(String.valueOf(secondaryMoney));
                        }

                    }, 200);
                }, 200);
            }
        }

        Timber.d("MIX_PAY: setupPreviousValues before restore");

        spPrimary.setOnItemSelectedListener(primaryOnItemSelectedListener);
        spSecondary.setOnItemSelectedListener(secondaryOnItemSelectedListener);

        Timber.d("MIX_PAY: setupPreviousValues after restore");
    }

    /**
     * Нахождение позиции элемента в адаптере
     */
    private int indexOf(GetPayMethodsRequest.PayMethod find, ArrayAdapter<GetPayMethodsRequest.PayMethod> adapter) {
        // Linear search using PayMethod.equals; returns -1 when absent, and find must not be null.
        for (int i = 0; i < adapter.getCount(); i++) {
            GetPayMethodsRequest.PayMethod another = adapter.getItem(i);
            if (find.equals(another)) return i;
        }

        return -1;
    }

    private void onSecondaryChanged(int position) {
        Timber.d("MIX_PAY: onSecondaryChanged %d", position);
        // Uses the first mix entry whose ids match both choices. If none matches, the panel and
        // selectedMixPayMethod keep their previous state.
        secondaryPayMethod = secondaryAdapter.getItem(position);

        Stream.of(mixPayMethods)
                .filter(m -> Objects.equals(m.getPayId1(), primaryPayMethod.getId()) && Objects.equals(m.getPayId2(), secondaryPayMethod.getId()))
                .findFirst()
                .executeIfPresent(this::setupMixPayPanel);
    }

    private void setupToolBar() {
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just been given the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Смешанная оплата");
    }

    private void setupMixPayPanel(GetMixPayMethodsRequest.MixPayMethod mixPayMethod) {
        // Assigned before the checks, so a null pair clears the selection even though the panel is
        // hidden.
        this.selectedMixPayMethod = mixPayMethod;
        View vMixPaySetup;
        vMixPaySetup = findViewById(R.id.vMixPaySetup);
        vMixPaySetup.setVisibility(View.VISIBLE);

        TextView tvMixPayBase = findViewById(R.id.tvMixPayBase);
        TextView tvMixPaySecondary = findViewById(R.id.tvMixPaySecondary);
        SeekBar sbMixPay = findViewById(R.id.sbMixPay);

        if (mixPayMethod == null || orderPrice == null || orderPrice.equals(BigDecimal.ZERO)) {
            vMixPaySetup.setVisibility(View.GONE);
            return;
        }

        // In percent mode the fields hold percentages out of 100, not money. For example, an
        // initial mix of 30 gives 30 and 70. Otherwise the range is the price in whole roubles: a
        // price of 350 (or 350.50) with an initial mix of 100 gives 100 and 250.
        int maxValue = mixPayMethod.isPercent() ? 100 : orderPrice.intValue();
        // intValueExact throws ArithmeticException if the initial mix has a fraction or does not
        // fit in an int.
        int mixValue = mixPayMethod.getInitialMix().intValueExact();

        sbMixPay.setMax(maxValue);
        sbMixPay.setProgress(mixValue);

        // The watchers get the same range as the seek bar, so every part works against one total.
        mixPayBaseWatcher.setMax(maxValue);
        mixPaySecondaryWatcher.setMax(maxValue);

        tvMixPayBase.setText(mixPayMethod.getName1());
        tvMixPaySecondary.setText(mixPayMethod.getName2());

        //Во избежание зацикливания
        etMixPayBase.removeTextChangedListener(mixPayBaseWatcher);
        etMixPaySecondary.removeTextChangedListener(mixPaySecondaryWatcher);

        etMixPayBase.setText(String.valueOf(mixValue));
        etMixPaySecondary.setText(String.valueOf(maxValue - mixValue));

        etMixPayBase.addTextChangedListener(mixPayBaseWatcher);
        etMixPaySecondary.addTextChangedListener(mixPaySecondaryWatcher);

        // A fixed mix locks both fields at the initial split.
        etMixPayBase.setEnabled(!mixPayMethod.isFixed());
        etMixPaySecondary.setEnabled(!mixPayMethod.isFixed());

        // Attached only after the fields are filled, so this first setProgress does not go through
        // the listener.
        sbMixPay.setOnSeekBarChangeListener(mixPaySeekBarListener);


    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so the caller receives it.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Returns RESULT_OK only after a mix pair has been shown; otherwise it returns
     * RESULT_CANCELED. The money extras are read from the field text, so in percent mode they
     * carry percentages. An empty or unreadable field counts as 0, as the fields' watchers read it.
     */
    private void apply() {
        if (selectedMixPayMethod != null) {
            Intent intent = new Intent();
            // Read from the spinners, which show the same items that primaryPayMethod and
            // secondaryPayMethod were taken from.
            intent.putExtra(KEY_PRIMARY_PAY_METHOD, (GetPayMethodsRequest.PayMethod) spPrimary.getSelectedItem());
            intent.putExtra(KEY_SECONDARY_PAY_METHOD, (GetPayMethodsRequest.PayMethod) spSecondary.getSelectedItem());
            intent.putExtra(KEY_MIX_PAY_METHOD, selectedMixPayMethod);
            intent.putExtra(KEY_PRIMARY_MONEY, MixPayTextWatcher.amount(etMixPayBase.getText()));
            intent.putExtra(KEY_SECONDARY_MONEY, MixPayTextWatcher.amount(etMixPaySecondary.getText()));
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up is treated like Back, so it also returns RESULT_CANCELED.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
