/*
 * Checks MainActivity's two connection warnings. One is the snackbar that follows whether the
 * server answers. The other is the no-internet dialog driven by connectivity broadcasts. setUp
 * signs in and opens the main screen through the Screens rule.
 */
package ru.ixsalia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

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
        // With the server stopped, requests fail, and waitFor keeps checking until the screen has
        // set its snackbar field.
        server.get().stop();
        AppTestSupport.waitFor(this::snackbarShown);

        // A newly started StubServer answers again. It is stopped in finally so that a failed wait
        // does not leave it running.
        StubServer again = StubServer.start();
        try {
            AppTestSupport.waitFor(() -> !snackbarShown());
        } finally {
            again.stop();
        }
    }

    /**
     * Builds a Wi-Fi NetworkInfo whose detailed state follows the given state and sends it as a
     * CONNECTIVITY_ACTION broadcast under the networkInfo extra. The main looper is then idled so
     * receivers run before the caller counts dialogs.
     */
    private static void network(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", info));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aSecondDisconnectLeavesOneNoInternetDialogWhichTheReconnectCloses() {
        // ShadowDialog's list keeps dialogs shown by earlier tests, so only dialogs after this
        // index are counted.
        int before = ShadowDialog.getShownDialogs().size();
        network(NetworkInfo.State.DISCONNECTED);
        network(NetworkInfo.State.DISCONNECTED);
        // Two disconnects in a row must leave exactly one new dialog showing, not two.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().skip(before).filter(Dialog::isShowing).count());

        network(NetworkInfo.State.CONNECTED);
        // The reconnect must close every dialog opened since the index, not only hide one.
        assertTrue(ShadowDialog.getShownDialogs().stream().skip(before).noneMatch(Dialog::isShowing));
    }
}
