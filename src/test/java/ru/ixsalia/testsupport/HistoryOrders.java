package ru.ixsalia.testsupport;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import ru.ixsalia.AppSettings;
import ru.ixsalia.commands.CreateOrderRequest;
import ru.ixsalia.structures.OrderPathPoint;
import stubserver.StubServer;

/** Orders of the signed-in client for the tests, placed through the app's CreateOrderRequest. */
public final class HistoryOrders {

    private HistoryOrders() {
    }

    /**
     * Places an order from Садовая улица, 1 to Морская улица, 5 (path, tariff 1, cash unless the inputs
     * say otherwise) and returns CreateOrder's reply. Without a TimeOn it is for now, and the
     * server searches a car at once.
     */
    public static HashMap<String, Object> place(Object... namesAndValues) {
        HashMap<String, Object> params = AppTestSupport.params(namesAndValues);
        params.put("UserId", AppSettings.getUserId());
        params.put("SessionId", AppSettings.getSessionId());
        params.putIfAbsent("TariffId", "1");
        params.putIfAbsent("PayMethodId", "1");
        params.putIfAbsent("ClientPhone", AppSettings.getPhone());
        params.putIfAbsent("OrderPath", Arrays.asList(new OrderPathPoint(1001, (byte) 1), new OrderPathPoint(1005, (byte) 2)));
        return AppTestSupport.await(new CreateOrderRequest(params).CreateOrderData());
    }

    /** Places an order for an hour from now (accepted, no car searched yet); returns its id. */
    public static String placeForLater(Object... namesAndValues) {
        Object[] inputs = Arrays.copyOf(namesAndValues, namesAndValues.length + 2);
        inputs[namesAndValues.length] = "TimeOn";
        inputs[namesAndValues.length + 1] = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT)
                .format(new Date(System.currentTimeMillis() + 3_600_000));
        return place(inputs).get("OrderId").toString();
    }

    /** Places an order and moves it on until the trip is over; returns its id. */
    public static String placeFinished(StubServer server, Object... namesAndValues) {
        String orderId = place(namesAndValues).get("OrderId").toString();
        finish(server, orderId);
        return orderId;
    }

    /** Moves the order on until the trip is over (status 1). */
    public static void finish(StubServer server, String orderId) {
        while (server.advanceOrder(Long.parseLong(orderId)) != 1) {
            // each call is one status further: searching, car on its way, waiting, in the car
        }
    }
}
