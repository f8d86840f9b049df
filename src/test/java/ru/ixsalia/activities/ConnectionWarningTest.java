package ru.ixsalia.activities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.Screens;
import ru.ixsalia.testsupport.StandInServer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionWarningTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Rule
    public final Screens screens = new Screens();

    private MainActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
        activity = screens.open(MainActivity.class, null);
    }

    private boolean snackbarShown() {
        // Set when the screen shows its snackbar, cleared when it hides it. (Whether it is on
        // screen yet also depends on snackbars of earlier tests' screens: one at a time.)
        return activity.noConnectivitySnackbar != null;
    }

    @Test
    public void snackbarShowsWhileTheServerDoesNotAnswerAndHidesWhenItAnswersAgain() throws Exception {
        server.get().stop();
        AppTestSupport.waitFor(this::snackbarShown);

        StubServer again = StubServer.start();
        try {
            AppTestSupport.waitFor(() -> !snackbarShown());
        } finally {
            again.stop();
        }
    }
}
