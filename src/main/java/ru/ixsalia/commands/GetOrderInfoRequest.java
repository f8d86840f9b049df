/*
 * Sends an order description, including its ordered path points, to the backend's GetOrderInfo
 * SOAP operation and returns the priced reply as a string-keyed map. Flat input entries become
 * request properties, while the OrderPath list is rebuilt as nested PathPoints elements that carry
 * only attributes, and TimeOn is sent as text. Up to five attempts are made, but only a call that
 * throws leads to another; the first reply is parsed once and ends the loop. GetOrderInfoData
 * passes this blocking work to sessionAware inside a Func0.
 */
package ru.ixsalia.commands;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.AttributeInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.ixsalia.structures.OrderPathPoint;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class GetOrderInfoRequest extends SessionAwareRequest {
    private final static String METHOD = "GetOrderInfo";
    private final static String ACTION = "http://orders.backend.example#GetOrderInfo";


    public GetOrderInfoRequest(HashMap<String, Object> input) {
        super(input);
    }

    private HashMap<String, Object> GetOrderInfo() {
        HashMap<String, Object> data = new HashMap<>();
        SoapObject resSoap = null;

        // retry the call up to five times
        int maxTryCount = 5;
        int count = maxTryCount;
        while (count > 0) {
            SoapObject soapRequest = new SoapObject("http://orders.backend.example/", METHOD);

            for (Map.Entry<String, Object> entry : input.entrySet()) {
                // OrderPath is left out here because it is sent below as a nested "Path" element,
                // not as a flat property; TimeOn is sent below as a string.
                if (!entry.getKey().equals("OrderPath") && !entry.getKey().equals("TimeOn")) {
                    soapRequest.addProperty(entry.getKey(), entry.getValue());
                }
            }
            // The input must hold a List<OrderPathPoint> under OrderPath, since its size() is read
            // with no null check on every attempt; an empty list sends an empty Path element.
            List<OrderPathPoint> orderPathPoints = (List<OrderPathPoint>) input.get("OrderPath");
            SoapObject paths = new SoapObject("", "OrderPath");
            for (int i = 0; i < orderPathPoints.size(); i++) {
                OrderPathPoint path = orderPathPoints.get(i);
                SoapObject pathPoint = new SoapObject("", "PathPoints");
                AttributeInfo attribute = new AttributeInfo();
                attribute.setName("OrderInPath");
                // OrderInPath is always written, while ObjectId and InstitutionId are written only
                // when non-zero, so zero is treated as absent.
                attribute.setValue(path.orderInPath);
                pathPoint.addAttribute(attribute);
                if (path.objectId != 0) {
                    attribute = new AttributeInfo();
                    attribute.setName("ObjectId");
                    attribute.setValue(path.objectId);
                    pathPoint.addAttribute(attribute);
                }
                if (path.instId != 0) {
                    attribute = new AttributeInfo();
                    attribute.setName("InstitutionId");
                    attribute.setValue(path.instId);
                    pathPoint.addAttribute(attribute);
                }
                // for ObjectId 1 the coordinates are sent as well
                if (path.objectId == Long.valueOf("1")) {

                    attribute = new AttributeInfo();
                    attribute.setName("Lat");
                    attribute.setValue(path.lat);
                    pathPoint.addAttribute(attribute);

                    attribute = new AttributeInfo();
                    // Longitude goes out under the attribute name Long, the same name
                    // GetOrderRequest reads back from Path points.
                    attribute.setName("Long");
                    attribute.setValue(path.lon);
                    pathPoint.addAttribute(attribute);
                }

                paths.addSoapObject(pathPoint);
            }
            soapRequest.addProperty("Path", paths);
            if (input.containsKey("TimeOn")) {
                soapRequest.addProperty("TimeOn", input.get("TimeOn").toString());
            }
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // The envelope targets a non-.NET server; implicitTypes keeps ksoap2 from writing
            // xsi:type attributes, and adornments are switched off.
            envelope.dotNet = false;
            envelope.implicitTypes = true;
            envelope.setAddAdornments(false);
            envelope.addMapping("http://orders.backend.example/", "OrderPathPoint", OrderPathPoint.class);

            envelope.setOutputSoapObject(soapRequest);

            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://api.backend.example:13440", 10000);
            androidHttpTransport.debug = true;
            count--;

            try {
                androidHttpTransport.call(ACTION, envelope);
                // The dumps are filled because debug is set on the transport, and they are logged
                // only after a call that returned without throwing.
                Timber.d("dump Request: %s", androidHttpTransport.requestDump);
                Timber.d("dump response: %s", androidHttpTransport.responseDump);
                resSoap = (SoapObject) envelope.bodyIn;
            } catch (Exception e) {
                Timber.e(e, "GetOrderInfoRequest");
            }
            if (resSoap != null) {
                try {
                    data = new HashMap<>();

                    SoapObject resObj = (SoapObject) resSoap.getProperty("return");
                    data.put("description", resObj.getAttribute("description"));

                    String code = resObj.getAttribute("code").toString();
                    data.put("code", code);

                    if (code.equals("1")) {
                        data.put("Cost", resSoap.getProperty("Cost").toString());
                        data.put("DefCost", resSoap.getProperty("DefCost").toString());
                        data.put("PathLength", resSoap.getProperty("PathLength").toString());
                        // MinTime falls back to the string "0" when absent or null, so it is
                        // present whenever parsing gets this far.
                        if (resSoap.hasProperty("MinTime") && resSoap.getProperty("MinTime") != null) {
                            data.put("MinTime", resSoap.getProperty("MinTime").toString());
                        } else {
                            data.put("MinTime", "0");
                        }
                        data.put("OrderText", resSoap.getProperty("OrderText").toString());
                        if (resSoap.hasProperty("Duration")) {
                            // Duration is stored as the raw property object, not as a string like
                            // the other fields.
                            data.put("Duration", resSoap.getProperty("Duration"));
                        }
                    } else {
                        // With any code other than "1", only description and code are returned.
                        return data;
                    }
                } catch (Exception e) {
                    // A missing required field such as Cost throws into this catch; fields stored
                    // before it stay in data and no retry follows, because count is still set to
                    // zero below.
                    Timber.e(e, "GetOrderInfoRequest parse");
                }
                count = 0;

            }
        }
        return data;
    }

    public Observable<HashMap<String, Object>> GetOrderInfoData() {
        // The Func0 defers GetOrderInfo until sessionAware invokes call(); Observable.just then
        // emits the finished map as one item.
        return sessionAware(new Func0<Observable<HashMap<String, Object>>>() {
            @Override
            public Observable<HashMap<String, Object>> call() {
                return Observable.just(GetOrderInfo());
            }
        });
    }

}
