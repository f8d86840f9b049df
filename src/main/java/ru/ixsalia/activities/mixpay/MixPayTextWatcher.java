/*
 * Keeps two payment amount fields and a seek bar in step. When the watched field's text changes,
 * the other field is set to max minus that amount, and the seek bar moves to this field's amount
 * when base is true or to the other amount otherwise. The other field's watcher and the seek bar
 * listener are detached during the update so they don't react to these programmatic changes and
 * echo back. They are reattached afterwards, so the setters must be called beforehand.
 */
package ru.ixsalia.activities.mixpay;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.SeekBar;

public class MixPayTextWatcher implements TextWatcher {
    private final SeekBar sbMixPay;
    private final EditText etOtherPayType;
    private final boolean base;
    private TextWatcher otherPayTypeWatcher;
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener;
    /**
     * Defaults to 0 until setMax is called, so until then the other field always receives 0.
     */
    private int max;

    public MixPayTextWatcher(SeekBar sbMixPay, EditText etOtherPayType, boolean base) {
        this.sbMixPay = sbMixPay;
        this.etOtherPayType = etOtherPayType;
        this.base = base;
    }

    public void setOtherPayTypeWatcher(TextWatcher otherPayTypeWatcher) {
        this.otherPayTypeWatcher = otherPayTypeWatcher;
    }

    public void setSeekBarChangeListener(SeekBar.OnSeekBarChangeListener seekBarChangeListener) {
        this.seekBarChangeListener = seekBarChangeListener;
    }

    public void setMax(int max) {
        this.max = max;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // The method doesn't need implementation
    }

    @Override
    public void onTextChanged(CharSequence editableText, int start, int before, int count) {
        // The method doesn't need implementation
    }

    @Override
    public void afterTextChanged(Editable editableText) {
        int edOrderSum = amount(editableText);
        etOtherPayType.removeTextChangedListener(otherPayTypeWatcher);
        // Clamped at zero: with max 1000, typing 300 gives 700 and typing 1500 gives 0.
        int otherPaySum = Math.max(0, max - edOrderSum);
        etOtherPayType.setText(String.valueOf(otherPaySum));
        etOtherPayType.addTextChangedListener(otherPayTypeWatcher);
        sbMixPay.setOnSeekBarChangeListener(null);
        sbMixPay.setProgress(base ? edOrderSum : otherPaySum);
        sbMixPay.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    /** A field's amount: empty or non-numeric text counts as 0. */
    public static int amount(CharSequence text) {
        try {
            return Integer.parseInt(text.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
