package ru.ixsalia.activities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.StandInServer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionWarningTest {

    @Rule
    public final StandInServer server = new StandInServer();

    private MainActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9001112233");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private boolean snackbarShown() {
        return activity.noConnectivitySnackbar != null && activity.noConnectivitySnackbar.isShown();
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
