/*
 * Robolectric tests for the web pages the app shows. On the login screen, each link in the licence
 * text must load its page in a WebView, with the page's title in a visible toolbar, and navigating
 * up must return to the phone entry fragment with the toolbar hidden. On the main screen, the
 * drawer's about item must show AboutAppFragment loading the site root, and the fragment's factory
 * must load whatever address it is given.
 */
package ru.ixsalia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.ixsalia.R;
import ru.ixsalia.activities.LoginActivity;
import ru.ixsalia.activities.MainActivity;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.MainScreenSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;

/** The offer and privacy pages of the phone screen, and the about page of the drawer. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
    }

    @Test
    public void thePhoneScreensLinksOpenTheirPagesUnderTheirTitles() {
        LoginActivity activity = screens.open(LoginActivity.class, null);
        ShadowLooper.idleMainLooper();
        String[][] pages = {
                {"https://www.cab-operator.example/oferta", "Публичная оферта"},
                {"https://www.cab-operator.example/konfidencialnost", "Конфиденциальность информации"}};

        // Index i picks the i-th ClickableSpan of the licence text, so the rows of pages must
        // follow the order of the links in that text.
        for (int i = 0; i < pages.length; i++) {
            // The view and its text are looked up again on each pass, after the previous pass has
            // navigated back.
            TextView tvLicence = activity.findViewById(R.id.tvLicence);
            Spanned licence = (Spanned) tvLicence.getText();
            licence.getSpans(0, licence.length(), ClickableSpan.class)[i].onClick(tvLicence);
            // Idling the main looper runs the pending fragment transaction, so the WebView and the
            // title exist before the assertions.
            ShadowLooper.idleMainLooper();

            WebView page = activity.findViewById(R.id.wvSells);
            assertEquals(pages[i][0], shadowOf(page).getLastLoadedUrl());
            assertEquals(pages[i][1], activity.getSupportActionBar().getTitle().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbarMain).getVisibility());

            // Navigating up must bring back EnterPhoneFragment in content_frame2, so the next pass
            // starts from the phone screen.
            activity.onSupportNavigateUp();
            ShadowLooper.idleMainLooper();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame2) instanceof EnterPhoneFragment);
            assertEquals(View.GONE, activity.findViewById(R.id.toolbarMain).getVisibility());
        }
    }

    @Test
    public void theDrawersAboutItemOpensTheAboutPage() {
        AppTestSupport.signIn(server.get(), "9001112233");
        MainActivity activity = MainScreenSupport.startMainScreen(screens);

        MainScreenSupport.pickDrawerItem(activity, R.id.nav_about);

        assertTrue(MainScreenSupport.shownFragment(activity) instanceof AboutAppFragment);
        WebView page = activity.findViewById(R.id.wvAboutApp);
        assertEquals("https://www.cab-operator.example", shadowOf(page).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.drawer_menu_about), activity.getToolbar().getTitle().toString());

        // The fragment's factory makes the same page.
        Fragment made = AboutAppFragment.getInstance("https://www.cab-operator.example/about");
        // commitNow attaches the fragment at once, so findViewById on the next line finds the new
        // WebView.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, made).commitNow();
        page = activity.findViewById(R.id.wvAboutApp);
        assertEquals("https://www.cab-operator.example/about", shadowOf(page).getLastLoadedUrl());
    }
}
