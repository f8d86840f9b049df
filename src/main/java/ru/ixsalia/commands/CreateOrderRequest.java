/*
 * Builds and sends a CreateOrder SOAP call whose route is rebuilt from a list of OrderPathPoint
 * objects, then turns the reply into a map of order details. Each of up to five attempts rebuilds
 * the whole request from input and sends it, stopping once a response body arrives; that body is
 * parsed once. A result code other than 1 returns only code and description, while a parse failure
 * marks the map with code -1. CreateOrderData runs the work through the inherited sessionAware
 * wrapper and emits the map as a single item.
 */
package ru.ixsalia.commands;

import java.util.HashMap;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.AttributeInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.ixsalia.structures.OrderPathPoint;

import rx.Observable;

import timber.log.Timber;

public class CreateOrderRequest extends SessionAwareRequest {

    private static final String METHOD = "CreateOrder";
    private static final String ACTION = "http://soap.booking.example#CreateOrder";

    public CreateOrderRequest(HashMap<String, Object> input) {
        super(input);
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> CreateOrder() {
        HashMap<String, Object> output = new HashMap<>();
        SoapObject resultRequestSOAP = null;

        boolean rep = true;
        for (int i = 5; i > 0 && rep; i--) {
            // Параметры запроса
            SoapObject request = new SoapObject("http://soap.booking.example/", METHOD);

            for (java.util.Map.Entry<String, Object> entry : input.entrySet()) {
                // OrderPath is not copied as it is. It is rebuilt below and sent as Path. TimeOn is
                // added below as a string.
                if (entry.getKey().equals("OrderPath") == false && entry.getKey().equals("TimeOn") == false)
                    request.addProperty(entry.getKey(), entry.getValue());

            }

            // Requires input to hold an OrderPath list. Each point becomes a PathPoints child of a
            // new OrderPath element, which is sent under the property name Path.
            List<OrderPathPoint> list = (List<OrderPathPoint>) input.get("OrderPath");
            SoapObject orderPoints = new SoapObject("", "OrderPath");
            for (int p = 0; p < list.size(); p++) {
                OrderPathPoint point = list.get(p);

                SoapObject part = new SoapObject("", "PathPoints");
                AttributeInfo order = new AttributeInfo();
                order.setName("OrderInPath");
                // OrderInPath is always written, while ObjectId and InstitutionId are written only
                // when non-zero; a point with objectId 0 and instId 7 therefore carries only
                // OrderInPath and InstitutionId.
                order.setValue(point.orderInPath);
                part.addAttribute(order);

                if (point.objectId != 0) {
                    AttributeInfo objectId = new AttributeInfo();
                    objectId.setName("ObjectId");
                    objectId.setValue(point.objectId);
                    part.addAttribute(objectId);
                }

                if (point.instId != 0) {
                    AttributeInfo institutionId = new AttributeInfo();
                    institutionId.setName("InstitutionId");
                    institutionId.setValue(point.instId);
                    part.addAttribute(institutionId);
                }
                // Coordinates are attached only when objectId equals 1, as Lat and Long attributes
                // taken from lat and lon.
                if (point.objectId == Long.valueOf("1")) {
                    AttributeInfo Lat = new AttributeInfo();
                    Lat.setName("Lat");
                    Lat.setValue(point.lat);
                    part.addAttribute(Lat);

                    AttributeInfo Long = new AttributeInfo();
                    Long.setName("Long");
                    Long.setValue(point.lon);
                    part.addAttribute(Long);
                }
                orderPoints.addSoapObject(part);
            }
            request.addProperty("Path", orderPoints);

            // TimeOn is sent as its toString form rather than as the original object.
            if (input.containsKey("TimeOn")) {
                request.addProperty("TimeOn", input.get("TimeOn").toString());
            }
            // Формирование запроса
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Uses non-.NET encoding without xsi:type attributes or id/root adornments, and
            // registers OrderPathPoint under the service namespace.
            envelope.dotNet = false;
            envelope.implicitTypes = true;
            envelope.setAddAdornments(false);
            envelope.addMapping("http://soap.booking.example/", "OrderPathPoint", OrderPathPoint.class);
            envelope.setOutputSoapObject(request);

            // Отправка запроса
            HttpTransportSE transportSE = new HttpTransportSE("https://gateway.booking.example:13440", 10000);
            transportSE.debug = true;
            try {
                // Запускаем запрос
                transportSE.call(ACTION, envelope);
                Timber.d("dump Request: %s", transportSE.requestDump);
                Timber.d("dump response: %s", transportSE.responseDump);

                resultRequestSOAP = (SoapObject) envelope.bodyIn;
            } catch (Exception e) {
                Timber.e(e, "CreateOrderRequest");
            }
            // Once a body is received, rep ends the loop after this pass; if all five attempts
            // throw, the initial empty map is returned.
            if (resultRequestSOAP != null)
                rep = false;
            else
                continue;

            try {
                output = new HashMap<>();
                SoapObject ret = (SoapObject) resultRequestSOAP.getProperty("return");
                output.put("description", ret.getAttribute("description"));
                output.put("code", ret.getAttribute("code").toString());

                // Any code other than 1 returns at once with only description and code, skipping
                // the order fields below.
                if (ret.getAttribute("code").toString().equals("1") == false) {
                    return output;
                }

                // These seven properties are read with getProperty, which throws when one is
                // missing. The catch then sets code to -1 but keeps the entries already put; for
                // example, code 1 with Time missing leaves description, Cost, open, OrderId,
                // PathLength and code -1. NearestTime is stored under the key open.
                output.put("Cost", resultRequestSOAP.getProperty("Cost").toString());
                output.put("open", resultRequestSOAP.getProperty("NearestTime").toString());
                output.put("OrderId", resultRequestSOAP.getProperty("OrderId").toString());
                output.put("PathLength", resultRequestSOAP.getProperty("PathLength").toString());
                output.put("Time", resultRequestSOAP.getProperty("Time").toString());
                output.put("OrderText", resultRequestSOAP.getProperty("OrderText").toString());
                output.put("Status", resultRequestSOAP.getProperty("Status").toString());
                // The three online-payment fields are read only when OnlinePay exists, and with
                // the safe accessor, so an absent OnlineMoney or OnlineMoneyText does not abort
                // parsing.
                if (resultRequestSOAP.hasProperty("OnlinePay")) {
                    output.put("OnlinePay", resultRequestSOAP.getPropertySafelyAsString("OnlinePay"));
                    output.put("OnlineMoney", resultRequestSOAP.getPropertySafelyAsString("OnlineMoney"));
                    output.put("OnlineMoneyText", resultRequestSOAP.getPropertySafelyAsString("OnlineMoneyText"));
                }

                if (resultRequestSOAP.hasProperty("DistributeNow")) {
                    output.put("DistributeNow", resultRequestSOAP.getPropertyAsString("DistributeNow"));
                }

                // ConsignedInfo is used only when it is present and is a SoapObject; its Comment
                // child, if any, is stored as text.
                if (resultRequestSOAP.getPropertySafely("ConsignedInfo") != null) {
                    Object consignedInfo = resultRequestSOAP.getProperty("ConsignedInfo");
                    if (consignedInfo instanceof SoapObject == true) {
                        Object text = ((SoapObject) consignedInfo).getPropertySafely("Comment");
                        if (text != null)
                            output.put("ConsignedInfo", text.toString());
                    }

                }
            } catch (Exception e) {
                output.put("code", "-1");
                Timber.e(e, "CreateOrderRequest parse");
            }

        }
        return output;
    }

    public Observable<HashMap<String, Object>> CreateOrderData() {
        return sessionAware(() -> Observable.just(CreateOrder()));
    }
}
