/*
 * Signs a user in, starts the main screen and checks that it launches the payment hints screen.
 * That screen is then opened from the recorded intent and paged to the last of its four pages,
 * where the OK button appears, and dismissed. Starting the main screen a second time must launch
 * no hints screen. startedHints drains the application's record of started activities, so each
 * call sees only the starts since the previous call.
 */
package ru.ixsalia.activities.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.ixsalia.R;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.MainScreenSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentOnboardingActivityTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
    }

    /** The hints screen that the activities started since the last call hold, or null. */
    private static Intent startedHints() {
        Intent hints = null;
        // Each getNextStartedActivity call removes one entry, so the loop empties the queue. If
        // several hints intents were started, the last one is kept.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (PaymentOnboardingActivity.class.getName().equals(intent.getComponent().getClassName())) {
                hints = intent;
            }
        }
        return hints;
    }

    @Test
    public void theMainScreenShowsTheHintsUntilTheyAreDismissed() {
        MainScreenSupport.startMainScreen(screens);
        Intent hints = startedHints();
        assertNotNull(hints);

        PaymentOnboardingActivity activity = screens.open(PaymentOnboardingActivity.class, hints);
        ViewPager2 pages = activity.findViewById(R.id.vpOnboarding);
        View btnOk = activity.findViewById(R.id.btnOk);
        assertEquals(4, pages.getAdapter().getItemCount());
        assertEquals(View.GONE, btnOk.getVisibility());
        // Jumps straight to the last page without animation. The looper is idled so that posted
        // work runs before the button's visibility is read.
        pages.setCurrentItem(3, false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, btnOk.getVisibility());
        btnOk.performClick();
        assertTrue(activity.isFinishing());

        MainScreenSupport.startMainScreen(screens);
        assertNull(startedHints());
    }
}
