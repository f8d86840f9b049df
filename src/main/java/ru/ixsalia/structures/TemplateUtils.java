package ru.ixsalia.structures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.ixsalia.commands.GetPayMethodsRequest;

public class TemplateUtils {
    /**
     * Builds an order template. Null tariff, pay method or equipment are simply left unset.
     * addresses must be non-null; it is copied, so the caller's list is not modified.
     */
    public static OrderTemplate create(String orderId, List<ClientAddress> addresses,
                                       Tariff tariff, GetPayMethodsRequest.PayMethod payMethod,
                                       Map<String, String> equipment, boolean reverse) {

        OrderTemplate.Builder tb = OrderTemplate.newBuilder();
        tb.setOrderId(orderId);

        if (tariff != null) {
            tb.setTarriffId(tariff.getId())
                .setTarriffName(tariff.getName());
        }
        if (payMethod != null) {
            tb.setPayMethodId(payMethod.getId())
                    .setPayMethodName(payMethod.getName());
        }
        if (equipment != null) {
            tb.setAdditionalEquip(equipment);
        }

        List<ClientAddress> filteredAddresses = new ArrayList<>(addresses);
        Iterator<ClientAddress> iterator = filteredAddresses.iterator();

        while (iterator.hasNext()) {
            ClientAddress clientAddress = iterator.next();
            String streetName = clientAddress.getStreetName();
            // Drops the "по счетчику" pseudo-address, case-insensitively. A null street name is
            // kept.
            if ("по счетчику".equalsIgnoreCase(streetName)) {
                iterator.remove();
            }
        }


        // When reverse is true, the remaining points are stored in reverse order.
        if (reverse) {
            Collections.reverse(filteredAddresses);
        }
        tb.setPoints(filteredAddresses);
        return tb.build();
    }
}
