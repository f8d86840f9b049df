/*
 * Opens the split payment screen through MixPayActivity.getCallingIntent and checks what it
 * returns when fabApply is pressed. open passes a price, two single methods "2" and "1", and one
 * mixed method with "2" as primary and "1" as secondary. apply clicks the button and checks the
 * result code before returning the result intent.
 */
package ru.ixsalia.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import ru.ixsalia.R;
import ru.ixsalia.commands.GetMixPayMethodsRequest.MixPayMethod;
import ru.ixsalia.commands.GetPayMethodsRequest.PayMethod;
import ru.ixsalia.testsupport.Screens;

/** The split payment screen as the order screen opens it: bonuses with cash in roubles, cash alone. */
@RunWith(RobolectricTestRunner.class)
public class MixPayActivityTest {

    @Rule
    public final Screens screens = new Screens();

    private MixPayActivity open(String price) {
        // A built but not created Activity serves only as the context for the intent.
        Intent intent = MixPayActivity.getCallingIntent(Robolectric.buildActivity(Activity.class).get(), new BigDecimal(price),
                Arrays.asList(new PayMethod("2", "Бонусы"), new PayMethod("1", "Наличные")),
                Collections.singletonList(new MixPayMethod("21", "Бонусы и наличные", "2", "1", "Бонусы", "Наличные",
                        0, new BigDecimal(100), false)));
        MixPayActivity mix = screens.open(MixPayActivity.class, intent);
        // Lets the screen fill its spinners and amounts before the test reads them.
        ShadowLooper.idleMainLooper();
        return mix;
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static Intent apply(MixPayActivity mix, int resultCode) {
        mix.findViewById(R.id.fabApply).performClick();
        assertEquals(resultCode, shadowOf(mix).getResultCode());
        return shadowOf(mix).getResultIntent();
    }

    @Test
    public void aPriceWithKopecksIsSplitInWholeRoublesAndAClearedAmountCountsAsNone() {
        MixPayActivity mix = open("350.50");
        assertEquals("100", text(mix, R.id.etMixPayBase));
        // Kopecks are dropped: 350.50 gives 350 whole roubles, 100 of them in the base field and
        // 350 − 100 = 250 in the secondary.
        assertEquals("250", text(mix, R.id.etMixPaySecondary));

        ((EditText) mix.findViewById(R.id.etMixPayBase)).setText("");
        // With the base field empty, the primary amount is 0 and the secondary takes all 350
        // roubles.
        Intent result = apply(mix, Activity.RESULT_OK);
        assertEquals(0, result.getIntExtra(MixPayActivity.KEY_PRIMARY_MONEY, -1));
        assertEquals(350, result.getIntExtra(MixPayActivity.KEY_SECONDARY_MONEY, -1));
    }

    @Test
    public void aPrimaryMethodWithoutPartnersLeavesNoPairToApply() {
        MixPayActivity mix = open("500");
        ((Spinner) mix.findViewById(R.id.spPrimaryType)).setSelection(1);
        // Position 1 selects "1", which is the primary of no mixed method, since the only one
        // pairs "2" with "1".
        ShadowLooper.idleMainLooper();

        apply(mix, Activity.RESULT_CANCELED);
    }
}
