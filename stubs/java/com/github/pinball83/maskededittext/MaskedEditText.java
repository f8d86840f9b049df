// Stand-in for com.github.pinball83.maskededittext.MaskedEditText (library not served). An EditText
// with an input mask from app:mask, e.g. "+7(###)###-##-##", in which each app:notMaskedSymbol
// character (default "#") is a slot for one typed character. Empty until something is typed; then it
// shows the whole mask with the typed characters in the first slots and a space in each empty one.
// getUnmaskedText() returns the typed characters only. Both attributes are declared in
// src/main/res/values/attrs.xml.
package com.github.pinball83.maskededittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import ru.ixsalia.R;

public class MaskedEditText extends AppCompatEditText {

    private String mask = "";
    private char slot = '#';
    private int slotCount;
    /** The characters in the slots, from the first slot on. */
    private String typed = "";
    private boolean selfChange;
    private int changeStart, changeBefore;
    private String inserted = "";

    public MaskedEditText(Context context) {
        super(context);
        init(null);
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MaskedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaskedEditText);
        String maskAttr = a.getString(R.styleable.MaskedEditText_mask);
        String slotAttr = a.getString(R.styleable.MaskedEditText_notMaskedSymbol);
        a.recycle();
        if (maskAttr != null) {
            mask = maskAttr;
        }
        if (slotAttr != null && !slotAttr.isEmpty()) {
            slot = slotAttr.charAt(0);
        }
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == slot) {
                slotCount++;
            }
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!selfChange) {
                    changeStart = start;
                    changeBefore = before;
                    inserted = s.subSequence(start, start + count).toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!selfChange && slotCount > 0) {
                    applyChange(s);
                }
            }
        });
    }

    /** The typed characters without the mask; the whole text when there is no mask. */
    public String getUnmaskedText() {
        return slotCount > 0 ? typed : String.valueOf(getText());
    }

    /**
     * Folds the last edit into the typed characters and shows them in the mask again. While the mask
     * is shown, text positions are mask positions: the slots inside the replaced range lose their
     * characters, and deleting only a mask character deletes the slot before it.
     */
    private void applyChange(Editable s) {
        boolean shown = !typed.isEmpty();
        int from = shown ? slotsBefore(changeStart) : 0;
        int to = shown ? slotsBefore(changeStart + changeBefore) : 0;
        if (shown && changeBefore > 0 && inserted.isEmpty() && from == to && from > 0) {
            from--;
        }
        String added = slotCharacters(inserted, shown ? changeStart : 0);
        String all = typed.substring(0, Math.min(from, typed.length())) + added
                + (to < typed.length() ? typed.substring(to) : "");
        typed = all.length() > slotCount ? all.substring(0, slotCount) : all;
        int cursorSlot = Math.min(from + added.length(), typed.length());

        selfChange = true;
        s.replace(0, s.length(), render());
        setSelection(cursorPosition(cursorSlot));
        selfChange = false;
    }

    /**
     * The characters of text that go into slots, text being laid on the mask from maskPosition:
     * a character equal to the mask character at its place is the mask itself and is skipped, as is
     * a space in a slot (an empty slot).
     */
    private String slotCharacters(String text, int maskPosition) {
        StringBuilder out = new StringBuilder();
        int p = maskPosition;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (p < mask.length() && mask.charAt(p) != slot && mask.charAt(p) == c) {
                p++;
                continue;
            }
            while (p < mask.length() && mask.charAt(p) != slot) {
                p++;
            }
            if (c != ' ') {
                out.append(c);
            }
            p++;
        }
        return out.toString();
    }

    private int slotsBefore(int position) {
        int count = 0;
        for (int i = 0; i < Math.min(position, mask.length()); i++) {
            if (mask.charAt(i) == slot) {
                count++;
            }
        }
        return count;
    }

    /** Text position just after the first slotIndex slots (before the first slot when 0). */
    private int cursorPosition(int slotIndex) {
        if (typed.isEmpty()) {
            return 0;
        }
        int seen = 0;
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == slot) {
                if (seen == slotIndex) {
                    return i;
                }
                seen++;
                if (seen == slotIndex) {
                    return i + 1;
                }
            }
        }
        return mask.length();
    }

    private String render() {
        if (typed.isEmpty()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == slot) {
                text.append(next < typed.length() ? typed.charAt(next) : ' ');
                next++;
            } else {
                text.append(mask.charAt(i));
            }
        }
        return text.toString();
    }
}
