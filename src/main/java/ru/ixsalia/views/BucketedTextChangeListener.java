package ru.ixsalia.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a code field at a fixed length: the characters entered so far, then one placeholder for
 * each one still missing, e.g. "12----" for 6. The cursor stays after the entered characters.
 */
public class BucketedTextChangeListener implements TextWatcher {

    private final EditText editText;
    private final int expectedContentLength;
    private final String placeHolder;
    private boolean selfChange;

    public BucketedTextChangeListener(EditText editText, int expectedContentLength, String placeHolder) {
        this.editText = editText;
        this.expectedContentLength = expectedContentLength;
        this.placeHolder = placeHolder;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange) {
            return;
        }
        String content = s.toString().replace(placeHolder, "");
        if (content.length() > expectedContentLength) {
            content = content.substring(0, expectedContentLength);
        }
        StringBuilder text = new StringBuilder(content);
        for (int i = content.length(); i < expectedContentLength; i++) {
            text.append(placeHolder);
        }
        selfChange = true;
        editText.setText(text);
        editText.setSelection(content.length());
        selfChange = false;
    }
}
