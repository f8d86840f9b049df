/*
 * Places an order through CreateOrderRequest and reads it back with GetClientHistoryRequest,
 * checking how each order's addresses come out. A path point given with coordinates comes back as
 * a point address carrying those coordinates. One given only by house id comes back as a house
 * address whose street and number are filled in, and both keep the order of the path. A second
 * test replaces the history reply with an order that has no addresses element and expects an empty
 * address list.
 */
package ru.ixsalia.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.ixsalia.testsupport.AppTestSupport.await;
import static ru.ixsalia.testsupport.AppTestSupport.params;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ixsalia.AppSettings;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.structures.OrderPathPoint;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.StandInServer;

/** ParseUtil's address list, as the order history reads it from the server's reply. */
@RunWith(RobolectricTestRunner.class)
public class ParseUtilTest {
    @Rule
    public final StandInServer server = new StandInServer();

    @Before
    public void signIn() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9990003344");
    }

    @Test
    public void mapPointBecomesPointAddressAndHouseBecomesIdAddressInPathOrder() {
        // The first point carries coordinates and the second only house id 1005.
        List<OrderPathPoint> path = Arrays.asList(
                new OrderPathPoint(1, (byte) 1, 59.9393, 30.3161),
                new OrderPathPoint(1005, (byte) 2));
        HashMap<String, Object> created = await(new CreateOrderRequest(params("UserId", AppSettings.getUserId(),
                "SessionId", AppSettings.getSessionId(), "TariffId", "1", "PayMethodId", "1", "OrderPath", path))
                .CreateOrderData());
        assertEquals("1", created.get("code"));

        HashMap<String, Object> history = await(new GetClientHistoryRequest(params("UserId", AppSettings.getUserId(),
                "CardNumber", AppSettings.getCardNumber())).GetClientHistoryData());
        // The history is a list of maps, one per order. The casts follow the types the parser
        // stores under these keys.
        List<Map<String, Object>> orders = (List<Map<String, Object>>) history.get("ClientHistory");
        List<ClientAddress> addresses = (List<ClientAddress>) orders.get(0).get("addresses");

        assertEquals(2, addresses.size());
        assertTrue(addresses.get(0).isPoint());
        assertEquals(59.9393, addresses.get(0).getLatitude(), 1e-9);
        assertEquals(30.3161, addresses.get(0).getLongitude(), 1e-9);
        assertFalse(addresses.get(1).isPoint());
        assertEquals("1005", addresses.get(1).getHomeObjId());
        // The street name and house number are not in the request; they come back with the history
        // entry for house 1005.
        assertEquals("Морская улица", addresses.get(1).getStreetName());
        assertEquals("5", addresses.get(1).getHomeNum());
    }

    @Test
    public void orderWithoutAddressesElementHasNoAddresses() {
        // The order element has attributes but no addresses child.
        server.get().reply("GetClientHistory", "<GetClientHistoryResponse><return code=\"1\" description=\"\"/><ClientHistory>"
                + "<O Status=\"Выполнен\" Cost=\"150\" Time=\"2024-01-01T12:00:00+03:00\" StatusCode=\"1\" OrderId=\"7\""
                + " TariffId=\"1\" TariffName=\"Эконом\"/></ClientHistory></GetClientHistoryResponse>");

        HashMap<String, Object> history = await(new GetClientHistoryRequest(params("UserId", AppSettings.getUserId(),
                "CardNumber", AppSettings.getCardNumber())).GetClientHistoryData());
        List<Map<String, Object>> orders = (List<Map<String, Object>>) history.get("ClientHistory");

        assertEquals("7", orders.get(0).get("OrderId"));
        // The key is present with an empty list rather than null, since the test calls isEmpty on
        // it directly.
        assertTrue(((List<ClientAddress>) orders.get(0).get("addresses")).isEmpty());
    }
}
