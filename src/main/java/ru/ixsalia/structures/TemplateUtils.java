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
     * cmdAddressLines must be non-null; it is copied, so the caller's list is not modified.
     */
    public static OrderTemplate create(String orderTxt, List<ClientAddress> cmdAddressLines,
                                       Tariff cmdTariff, GetPayMethodsRequest.PayMethod cmdPayMethod,
                                       Map<String, String> cmdEquipment, boolean order) {

        OrderTemplate.Builder tb = OrderTemplate.newBuilder();
        tb.setOrderId(orderTxt);

        if (cmdTariff != null) {
            tb.setTarriffId(cmdTariff.getId())
                .setTarriffName(cmdTariff.getName());
        }
        if (cmdPayMethod != null) {
            tb.setPayMethodId(cmdPayMethod.getId())
                    .setPayMethodName(cmdPayMethod.getName());
        }
        if (cmdEquipment != null) {
            tb.setAdditionalEquip(cmdEquipment);
        }

        List<ClientAddress> filteredAddresses = new ArrayList<>(cmdAddressLines);
        Iterator<ClientAddress> i = filteredAddresses.iterator();

        while (i.hasNext()) {
            ClientAddress clientAddress = i.next();
            String streetName = clientAddress.getStreetName();
            // Drops the "по счетчику" pseudo-address, case-insensitively. A null street name is
            // kept.
            if ("по счетчику".equalsIgnoreCase(streetName)) {
                i.remove();
            }
        }


        // When order is true, the remaining points are stored in reverse order.
        if (order) {
            Collections.reverse(filteredAddresses);
        }
        tb.setPoints(filteredAddresses);
        return tb.build();
    }
}
