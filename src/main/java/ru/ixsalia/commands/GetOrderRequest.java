/*
 * Fetches one order from the backend's GetOrder SOAP operation and flattens the reply into a
 * string-keyed map. Plain fields become strings, the equipment list becomes an id-to-name map, the
 * path becomes a sorted List<OrderPathPoint>, the route becomes a List<LatLng>, and addresses are
 * read via ParseUtil. Every input entry is sent as a flat property. Up to five attempts are made,
 * repeated only while the call throws, and the first reply is parsed once. GetOrderData hands the
 * blocking call to sessionAware as a deferred supplier.
 */
package ru.ixsalia.commands;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.structures.OrderPathPoint;

import rx.Observable;

import timber.log.Timber;

public class GetOrderRequest extends SessionAwareRequest {
    private final static String METHOD = "GetOrder";
    private final static String ACTION = "http://orders.backend.example#GetOrder";

    public GetOrderRequest(HashMap<String, Object> input) {
        super(input);
    }

    private HashMap<String, Object> GetOrder() {
        HashMap<String, Object> data = new HashMap<>();
        SoapObject resSoap = null;

        // retry the call up to five times
        int count = 5;
        while (count > 0) {
            // path is rebuilt on each attempt, and only the attempt that gets a reply fills it.
            List<OrderPathPoint> path = new ArrayList<>();
            SoapObject soapRequest = new SoapObject("http://orders.backend.example/", METHOD);

            for (Map.Entry<String, Object> entry : input.entrySet()) {
                soapRequest.addProperty(entry.getKey(), entry.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(soapRequest);

            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://api.backend.example:13440", 10000);
            androidHttpTransport.debug = true;
            count--;

            try {
                androidHttpTransport.call(ACTION, envelope);
                Timber.d("dump Request: %s", androidHttpTransport.requestDump);
                Timber.d("dump response: %s", androidHttpTransport.responseDump);
                resSoap = (SoapObject) envelope.bodyIn;
            } catch (Exception e) {
                Timber.e(e, "GetOrderRequest");
            }
            if (resSoap != null) {
                try {
                    data = new HashMap<>();

                    SoapObject resObj = (SoapObject) resSoap.getProperty("return");
                    // description is stored before the code is checked, so it is returned even for
                    // a failing code.
                    data.put("description", resObj.getAttribute("description"));

                    String code = resObj.getAttribute("code").toString();
                    data.put("code", code);

                    if ("1".equals(code)) {
                        // Fields read without a hasProperty check (SessionId, CreationTime,
                        // PayMethodId, Cost, PathLength, TimeOn, Status, Path) are required. If
                        // one is missing, getProperty throws, the catch below logs it, and data
                        // keeps only what was stored before that point.
                        data.put("SessionId", resSoap.getProperty("SessionId").toString());
                        data.put("CreationTime", resSoap.getProperty("CreationTime").toString());
                        data.put("PayMethodId", resSoap.getProperty("PayMethodId").toString());
                        if (resSoap.hasProperty("PayMethodName"))
                            data.put("PayMethodName", resSoap.getProperty("PayMethodName").toString());
                        if (resSoap.hasProperty("TariffId"))
                            data.put("TariffId", resSoap.getProperty("TariffId").toString());
                        if (resSoap.hasProperty("TariffName"))
                            data.put("TariffName", resSoap.getProperty("TariffName").toString());
                        if (resSoap.hasProperty("Driver"))
                            data.put("Driver", resSoap.getProperty("Driver").toString());
                        if (resSoap.hasProperty("Car"))
                            data.put("Car", resSoap.getProperty("Car").toString());
                        if (resSoap.hasProperty("GosNumber"))
                            data.put("GosNumber", resSoap.getProperty("GosNumber").toString());
                        if (resSoap.hasProperty("OrderRoute"))
                            data.put("OrderRoute", parseOrderRoute(resSoap.getProperty("OrderRoute").toString()));
                        data.put("Cost", resSoap.getProperty("Cost").toString());
                        data.put("PathLength", resSoap.getProperty("PathLength").toString());
                        data.put("TimeOn", resSoap.getProperty("TimeOn").toString());
                        if (resSoap.hasProperty("AdditionEquip"))
                            data.put("AdditionEquip", resSoap.getProperty("AdditionEquip").toString());
                        if (resSoap.hasProperty("ClientName"))
                            data.put("ClientName", resSoap.getProperty("ClientName").toString());
                        if (resSoap.hasProperty("ClientPhone"))
                            data.put("ClientPhone", resSoap.getProperty("ClientPhone").toString());

                        if (resSoap.hasProperty("Entrance"))
                            data.put("Entrance", resSoap.getProperty("Entrance").toString());

                        if (resSoap.hasProperty("Flat"))
                            data.put("Flat", resSoap.getProperty("Flat").toString());

                        if (resSoap.hasProperty("Comment"))
                            data.put("Comment", resSoap.getProperty("Comment").toString());

                        if (resSoap.hasProperty("OrderText"))
                            data.put("OrderText", resSoap.getProperty("OrderText").toString());

                        if (resSoap.hasProperty("EvaluationInt"))
                            data.put("EvaluationInt", resSoap.getProperty("EvaluationInt").toString());

                        if (resSoap.hasProperty("EvaluationText"))
                            data.put("EvaluationText", resSoap.getProperty("EvaluationText").toString());

                        if (resSoap.hasProperty("OnlineMoney"))
                            data.put("OnlineMoney", resSoap.getProperty("OnlineMoney").toString());

                        if (resSoap.hasProperty("OnlineMoneyText"))
                            data.put("OnlineMoneyText", resSoap.getProperty("OnlineMoneyText").toString());

                        if (resSoap.hasProperty("OnlinePay"))
                            data.put("OnlinePay", resSoap.getProperty("OnlinePay").toString());

                        if (resSoap.hasProperty("CrossMoney"))
                            data.put("CrossMoney", resSoap.getProperty("CrossMoney").toString());

                        // A LinkedHashMap keeps equipment in reply order; it is stored even when
                        // EquipmentsArray is absent, so a successful reply always carries an
                        // EquipmentsMap, possibly empty.
                        Map<String, String> equipmentMap = new LinkedHashMap<>();
                        if (resSoap.hasProperty("EquipmentsArray")) {
                            SoapObject equipmentsArray = (SoapObject) resSoap.getProperty("EquipmentsArray");

                            for (int i = 0; i < equipmentsArray.getPropertyCount(); i++) {
                                SoapObject equipment = (SoapObject) equipmentsArray.getProperty(i);
                                // Children lacking either Id or Name_ are skipped, and a repeated
                                // Id keeps the later name.
                                if (equipment.hasAttribute("Id") && equipment.hasAttribute("Name_")) {
                                    equipmentMap.put(equipment.getAttribute("Id").toString(), equipment.getAttribute("Name_").toString());
                                }
                            }

                        }
                        data.put("EquipmentsMap", equipmentMap);
                        data.put("Status", resSoap.getProperty("Status").toString());

                        SoapObject pathSoapObject = (SoapObject) resSoap.getProperty("Path");
                        for (int i = 0; i < pathSoapObject.getPropertyCount(); i++) {
                            SoapObject soapObject = (SoapObject) pathSoapObject.getProperty(i);
                            // OrderInPath and ObjectId are required on every point, and a missing
                            // one stops parsing. OrderInPath is narrowed with byteValue for the
                            // constructor, so 3 stays 3 but 300 becomes 44.
                            Integer orderInPath = Integer.parseInt(soapObject.getAttribute("OrderInPath").toString());
                            Long objectId = Long.parseLong(soapObject.getAttribute("ObjectId").toString());
                            Long instId = null;
                            if (soapObject.hasAttribute("InstitutionId"))
                                instId = Long.parseLong(soapObject.getAttribute("InstitutionId").toString());
                            // lat and lon are set only when both attribute strings are non-null;
                            // otherwise the point keeps the values OrderPathPoint's constructor
                            // leaves them.
                            String latStr = soapObject.getAttributeAsString("Lat");
                            String lonStr = soapObject.getAttributeAsString("Long");
                            OrderPathPoint orderPathPoint = new OrderPathPoint(objectId, orderInPath.byteValue());
                            if (instId != null)
                                orderPathPoint.instId = instId;

                            if (latStr != null && lonStr != null) {
                                orderPathPoint.lat = Double.parseDouble(latStr);
                                orderPathPoint.lon = Double.parseDouble(lonStr);
                            }
                            path.add(orderPathPoint);
                        }

                        // Points are ordered by OrderPathPoint.compareTo, so callers do not depend
                        // on the element order of the reply.
                        Collections.sort(path, (o1, o2) -> o1.compareTo(o2));

                        data.put("Path", path);

                        // Addresses are read from the same reply by ParseUtil.parseAddressesXML.
                        List<ClientAddress> addresses = ParseUtil.parseAddressesXML(resSoap);

                        data.put("Addresses", addresses);
                    } else {
                        // A code other than "1" returns at once with only description and code.
                        return data;
                    }
                } catch (Exception e) {
                    Timber.e(e, "GetOrderRequest parse");
                }
                // Reached after any reply, parsed fully or not, so a parse error is not retried.
                count = 0;
            }
        }
        return data;
    }

    /**
     * Splits the route on "|", then splits each piece on a semicolon or a single whitespace
     * character, taking the first two parts as latitude and longitude and ignoring any more.
     * "55.75;37.61|55.76 37.62" gives two LatLng values. A piece such as "55.75; 37.61" splits
     * into "55.75", "" and "37.61", reads an empty longitude, and is logged and skipped. An empty
     * route yields an empty list.
     */
    private List<LatLng> parseOrderRoute(String route) {
        String[] coordsString = route.split("\\|");
        List<LatLng> resultPath = new ArrayList<>();
        for (String coord : coordsString) {
            try {
                String[] split = coord.split(";|\\s");
                double lat = Double.parseDouble(split[0]);
                double lng = Double.parseDouble(split[1]);
                resultPath.add(new LatLng(lat, lng));
            } catch (Exception e) {
                Timber.e(e, "Failed to parse: %s", coord);
            }
        }
        return resultPath;
    }

    /**
     * The supplier defers GetOrder until sessionAware calls it, and the finished map is then
     * emitted as a single item.
     */
    public Observable<HashMap<String, Object>> GetOrderData() {
        return sessionAware(() -> Observable.just(GetOrder()));
    }

}
