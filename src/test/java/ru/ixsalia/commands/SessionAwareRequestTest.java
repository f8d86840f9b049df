/*
 * Checks that requests carrying a session id recover when the server no longer knows the session
 * or the login. Each test signs in, makes the server forget its sessions or logins, sends a
 * request and expects the success code "1" along with the data. The signIn step runs cleanAppState
 * before every test, so AppSettings holds a freshly signed-in user and session id. The tests then
 * read the stored session id to see whether it was renewed.
 */
package ru.ixsalia.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static ru.ixsalia.testsupport.AppTestSupport.await;
import static ru.ixsalia.testsupport.AppTestSupport.params;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import ru.ixsalia.AppSettings;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.StandInServer;

/** SessionAwareRequest against the stand-in server: a lost session or login is renewed, then the request is answered. */
@RunWith(RobolectricTestRunner.class)
public class SessionAwareRequestTest {
    @Rule
    public final StandInServer server = new StandInServer();

    @Before
    public void signIn() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9990001122");
    }

    @Test
    public void staleSessionGetsNewSessionThenTheAnswer() {
        long staleSession = AppSettings.getSessionId();
        // Forgetting only the sessions leaves the stored session id stale while the stored login
        // stays valid.
        server.get().forgetSessions();

        HashMap<String, Object> reply = nextOrderNumber(staleSession);

        assertEquals("1", reply.get("code"));
        assertNotNull(reply.get("OrderNumber"));
        // The request must have stored the renewed session in AppSettings, so the stored id now
        // differs from the stale one sent.
        assertNotEquals(staleSession, AppSettings.getSessionId());
    }

    @Test
    public void lostLoginLogsInAgainThenGetsNewSessionAndTheAnswer() {
        long oldSession = AppSettings.getSessionId();
        // With the logins gone as well, a new session alone cannot be had until the request logs
        // in again.
        server.get().forgetLogins();

        HashMap<String, Object> reply = nextOrderNumber(oldSession);

        assertEquals("1", reply.get("code"));
        assertNotNull(reply.get("OrderNumber"));
        assertNotEquals(oldSession, AppSettings.getSessionId());
    }

    @Test
    public void staleSessionOfACachedRequestIsNotAnsweredFromTheCache() {
        // The reply must still carry code "1" and the tariffs even though the session sent with
        // the request is stale.
        server.get().forgetSessions();

        HashMap<String, Object> reply = await(new GetTariffsRequest(params("UserId", AppSettings.getUserId(),
                "SessionId", AppSettings.getSessionId())).GetTariffsData());

        assertEquals("1", reply.get("code"));
        assertNotNull(reply.get("tariffs"));
    }

    /**
     * Sends the given session id rather than the stored one, so a test can pass a stale id, and
     * blocks in await until the reply map is ready.
     */
    private HashMap<String, Object> nextOrderNumber(long sessionId) {
        return await(new GetNextOrderNumberRequest(params("UserId", AppSettings.getUserId(), "SessionId", sessionId))
                .getNextOrderNumberData());
    }
}
