/*
 * Feeds request classes hand-written replies through the server rule's reply method and checks
 * what each one returns. The replies leave out a list, include an entry with a non-numeric
 * coordinate or missing fields, or send a field as a child element instead of an attribute. Each
 * request is awaited and its result map inspected: the code is still read, good entries stay under
 * their keys, and an order is placed with or without its consigned info. One test also checks that
 * a price request sends its TimeOn parameter exactly once.
 */
package ru.ixsalia.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.ixsalia.testsupport.AppTestSupport.await;
import static ru.ixsalia.testsupport.AppTestSupport.params;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.ixsalia.AppSettings;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.structures.OrderPathPoint;
import ru.ixsalia.testsupport.AppTestSupport;
import ru.ixsalia.testsupport.StandInServer;

/**
 * Requests against replies the stand-in server does not give by itself: a list left out, one bad
 * item in a list, a field sent as an element. The request still answers with its code and what it
 * could read.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRepliesTest {
    /**
     * A success return element with code 1, placed at the start of most replies.
     */
    private static final String OK = "<return code=\"1\" description=\"\"/>";
    /**
     * The first car is complete, with driver id 42. The second has only brand and registration
     * number, and the tests require the first to be kept anyway.
     */
    private static final String CARS = "<Transports><T Brand=\"Kia\" Model=\"Rio\" Color=\"white\" RegNum=\"A001AA\""
            + " Driver=\"Ivan\" DriverId=\"42\" Lat=\"59.9\" Lon=\"30.3\" Direction=\"0\" Speed=\"0\" Status=\"1\"/>"
            + "<T Brand=\"Kia\" RegNum=\"A002AA\"/></Transports>";

    @Rule
    public final StandInServer server = new StandInServer();

    @Before
    public void signIn() {
        AppTestSupport.cleanAppState();
        AppTestSupport.signIn(server.get(), "9990005566");
    }

    @Test
    public void orderWithoutConsignedCommentIsPlacedAndItsPriceRequestSendsTimeOnOnce() {
        List<OrderPathPoint> path = Arrays.asList(new OrderPathPoint(1005, (byte) 1), new OrderPathPoint(1006, (byte) 2));
        HashMap<String, Object> order = params("UserId", AppSettings.getUserId(), "SessionId", AppSettings.getSessionId(),
                "TariffId", "1", "PayMethodId", "1", "OrderPath", path, "TimeOn", "2030-01-01T12:00:00+03:00");
        await(new GetOrderInfoRequest(order).GetOrderInfoData());
        // TimeOn is already in the map passed in, and the server must see it exactly once among
        // the request's parameter names.
        assertEquals(1, Collections.frequency(server.get().parameterNames("GetOrderInfo"), "TimeOn"));

        String placed = OK + "<Cost>150</Cost><NearestTime>1</NearestTime><OrderId>7</OrderId><PathLength>1</PathLength>"
                + "<Time>1</Time><OrderText>t</OrderText><Status>8</Status>";
        // The reply is tried once without ConsignedInfo and once with an empty ConsignedInfo
        // element. Both must give code 1 and order id 7.
        for (String consigned : new String[] {"", "<ConsignedInfo/>"}) {
            server.get().reply("CreateOrder", "<CreateOrderResponse>" + placed + consigned + "</CreateOrderResponse>");
            HashMap<String, Object> created = await(new CreateOrderRequest(order).CreateOrderData());
            assertEquals("1", created.get("code"));
            assertEquals("7", created.get("OrderId"));
        }
    }

    @Test
    public void addressListsKeepGoodEntriesWhenAListIsMissingOrAnEntryHasABadCoordinate() {
        String good = "<A HomeObjId=\"1005\"><StreetName>Морская улица</StreetName><HomeNum>5</HomeNum></A>";
        // Lat is not a number, so this entry's coordinate cannot be read.
        String bad = "<A HomeObjId=\"1006\" Lat=\"x\" Long=\"30.3\"/>";
        // The first reply has StartAddresses only, with no EndAddresses list.
        server.get().reply("GetClientAddresses", "<GetClientAddressesResponse>" + OK + "<StartAddresses>" + good
                + "</StartAddresses></GetClientAddressesResponse>");
        HashMap<String, Object> client = await(new GetClientAddressesRequest(user()).GetClientAddressesData());
        assertEquals("1", client.get("code"));
        // Client addresses are keyed by house id alone, while near addresses below use the key
        // "id: 1005".
        assertEquals("Морская улица", ((ClientAddress) client.get("1005")).getStreetName());

        // The second reply adds the bad entry and an empty EndAddresses element, and the good
        // entry must still be there.
        server.get().reply("GetClientAddresses", "<GetClientAddressesResponse>" + OK + "<StartAddresses>" + good + bad
                + "</StartAddresses><EndAddresses/></GetClientAddressesResponse>");
        assertTrue(await(new GetClientAddressesRequest(user()).GetClientAddressesData()).get("1005") instanceof ClientAddress);

        server.get().reply("GetNearAddresses", "<GetNearAddressesResponse>" + OK + "<Addresses>" + good + bad
                + "</Addresses></GetNearAddressesResponse>");
        assertTrue(await(new GetNearAddressesRequest(user()).GetNearAddressesData()).get("id: 1005") instanceof ClientAddress);
    }

    @Test
    public void listRepliesWithoutTheirListGiveTheirCode() {
        // Code 3 with no list gives an empty home objects result rather than a failure.
        server.get().reply("GetHomeObjects", "<GetHomeObjectsResponse><return code=\"3\" description=\"\"/></GetHomeObjectsResponse>");
        assertEquals(0, await(new GetHomeObjectsRequest2(user()).GetHomeObjectsData()).size());

        // There is no Transports element at all, yet the code is still returned.
        server.get().reply("GetNearTransport", "<GetNearTransportResponse>" + OK + "</GetNearTransportResponse>");
        assertEquals("1", await(new GetNearTransportRequest(user()).GetNearTransportData()).get("code"));
    }

    @Test
    public void transportListsKeepTheCarsBeforeAnIncompleteOne() {
        server.get().reply("GetNearestTransport", "<GetNearestTransportResponse>" + OK + CARS + "</GetNearestTransportResponse>");
        // Both transport lists key cars as "id " followed by the driver id.
        assertTrue(await(new GetNearestTransportRequest(user()).GetNearestTransportData()).containsKey("id 42"));

        server.get().reply("GetOrderTransport", "<GetOrderTransportResponse>" + OK + CARS + "</GetOrderTransportResponse>");
        assertTrue(await(new GetOrderTransportRequest(user()).GetOrderTransportData()).containsKey("id 42"));
    }

    @Test
    public void historyWithAnIncompleteOrderStillAnswers() {
        // The order has only Status and Cost, with no id, tariff or time.
        server.get().reply("GetClientHistory", "<GetClientHistoryResponse>" + OK
                + "<ClientHistory><O Status=\"Выполнен\" Cost=\"150\"/></ClientHistory></GetClientHistoryResponse>");
        assertEquals("1", await(new GetClientHistoryRequest(user()).GetClientHistoryData()).get("code").toString());
    }

    @Test
    public void orderStatusReadsDistributeNowSentAsAnElement() {
        server.get().reply("GetOrderStatus", "<GetOrderStatusResponse>" + OK
                + "<Status>Поиск</Status><StatusCode>8</StatusCode><DistributeNow>true</DistributeNow></GetOrderStatusResponse>");
        HashMap<String, Object> status = await(new GetOrderStatusRequest(user()).GetOrderStatusData());
        // String.valueOf lets the check pass whether the parser stores a string or a Boolean.
        assertEquals("true", String.valueOf(status.get("DistributeNow")));
    }

    private static HashMap<String, Object> user() {
        // The user id and session id pair that the requests here take, read from the signed-in
        // state.
        return params("UserId", AppSettings.getUserId(), "SessionId", AppSettings.getSessionId());
    }
}
