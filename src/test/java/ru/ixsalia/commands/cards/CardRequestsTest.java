/*
 * Tests two card requests as a signed-in user, so that AppSettings.getUserId holds a valid id. One
 * test checks that parsing a bindings reply keeps only card entries. The other checks that a
 * card-pay verification ends with the underlying call error when the server is stopped.
 */
package ru.ixsalia.commands.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static ru.ixsalia.testsupport.AppTestSupport.await;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

import ru.ixsalia.AppSettings;
import ru.ixsalia.cards.BoundedBankCard;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.StandInServer;

/** The card requests against a bindings reply with a child that is no card, and against no server. */
@RunWith(RobolectricTestRunner.class)
public class CardRequestsTest {
    @Rule
    public final StandInServer server = new StandInServer();

    @Before
    public void signIn() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9990007788");
    }

    @Test
    public void bindingsSkipAChildThatIsNoCard() {
        // Inside FlightNums, Count is a child that is no card and B carries the binding
        // attributes, so exactly one card, b1, must come out.
        server.get().reply("ElCardGetBindings", "<ElCardGetBindingsResponse><return code=\"1\" description=\"\"/>"
                + "<ErrorCode>0</ErrorCode><ErrorMessage>ok</ErrorMessage><FlightNums><Count>1</Count>"
                + "<B BindingId=\"b1\" MaskedPan=\"4111**1111\" ExpiryDate=\"203012\"/></FlightNums></ElCardGetBindingsResponse>");

        List<BoundedBankCard> cards = await(new GetCardBindingsRequest(AppSettings.getUserId()).getCardBindingsData()).getCards();

        assertEquals(1, cards.size());
        assertEquals("b1", cards.get(0).getBindingId());
    }

    @Test
    public void unreachableServerEndsTheVerifyWithTheCallError() {
        // With the server stopped, the request's connection fails and no reply arrives to parse.
        server.get().stop();

        AssertionError failed = assertThrows(AssertionError.class,
                () -> await(new VerifyCardPayRequest(AppSettings.getUserId(), 0, 1, "bank-1").getVerifyCardPayData()));

        // The IOException sits two causes below the AssertionError that await throws, so the
        // request passes on the call's own error rather than a parsed reply.
        assertTrue(failed.getCause().getCause() instanceof IOException);
    }
}
