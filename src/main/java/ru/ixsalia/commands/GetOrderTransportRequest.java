/*
 * Fetches the vehicles attached to an order over SOAP and turns each one into a TransportInfo.
 * GetOrderTransportData hands the blocking GetOrderTransport call to the base class's
 * sessionAware. GetOrderTransport sends the input map as request properties, retries up to five
 * times until a body arrives and checks the service code. It then reads the Transports list as a
 * SoapObject, or as a Vector through ParseUtil if that parse throws. parseTime converts the
 * optional JamsTime attribute on both paths. The result maps "description" and "code", plus one
 * "id <DriverId>" entry per vehicle.
 */
package ru.ixsalia.commands;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.ixsalia.structures.TransportInfo;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class GetOrderTransportRequest extends SessionAwareRequest {
    private static final String METHOD = "GetOrderTransport";
    private static final String ACTION = "http://soap.dispatch.example#GetOrderTransport";

    public GetOrderTransportRequest(HashMap<String, Object> input) {
        super(input);
    }

    private HashMap<String, Object> GetOrderTransport() {
        HashMap<String, Object> orders = new HashMap<>();
        // Kept outside the loop; while each call throws it stays null and the loop runs again, so
        // at most five calls are made.
        SoapObject response = null;
        // заталкиваем запрос 5 раз, если не проходит.
        for (int r = 5; r > 0; r--) {
            SoapObject request = new SoapObject("http://soap.dispatch.example/", METHOD);
            for (HashMap.Entry<String, Object> elem : input.entrySet()) {
                request.addProperty(elem.getKey(), elem.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://api.dispatch.example:13440", 10000);
            androidHttpTransport.debug = true;
            try {
                androidHttpTransport.call(ACTION, envelope);
                Timber.d("dump Request: %s" , androidHttpTransport.requestDump);
                Timber.d("dump response: %s" , androidHttpTransport.responseDump);
                response = (SoapObject) envelope.bodyIn;

            } catch (Exception e) {
                Timber.e(e, "GetOrderTransportRequest");
            }

            if (response != null) {
                // A fresh map drops the "code" of "-1" that earlier failed attempts stored.
                orders = new HashMap<>();
                SoapObject operation = (SoapObject) response.getProperty("return");
                // Проверка на наличие ошибки сервиса.
                orders.put("description", operation.getAttribute("description"));
                String code = operation.getAttribute("code").toString();

                orders.put("code", code);
                // Any code but "1" returns early with only description and code, and no vehicles.
                if (!"1".equals(code)) {
                    return orders;
                }

                if (operation.getAttribute("code").toString().equals("1")) {
                    try {
                        // Each child of Transports is one vehicle whose fields are XML attributes.
                        // A missing attribute, or a DriverId, coordinate, direction, speed or
                        // status that does not parse, throws and sends control to the Vector
                        // fallback below.
                        SoapObject transports = (SoapObject) response.getProperty("Transports");
                        for (int i = 0; i < transports.getPropertyCount(); i++) {
                            SoapObject transport = (SoapObject) transports.getProperty(i);

                            TransportInfo transpObj = new TransportInfo(
                                    transport.getAttribute("Brand").toString(),
                                    transport.getAttribute("Model").toString(),
                                    transport.getAttribute("Color").toString(),
                                    transport.getAttribute("RegNum").toString(),
                                    transport.getAttribute("Driver").toString(),
                                    Long.valueOf(transport.getAttribute("DriverId").toString()),
                                    Double.valueOf(transport.getAttribute("Lat").toString()),
                                    Double.valueOf(transport.getAttribute("Lon").toString()),
                                    Double.valueOf(transport.getAttribute("Direction").toString()),
                                    Double.valueOf(transport.getAttribute("Speed").toString()),
                                    Integer.parseInt(transport.getAttribute("Status").toString()));

                            // JamsTime is optional; a value that does not parse is logged and
                            // leaves the jams time unset without dropping the vehicle.
                            if (transport.hasAttribute("JamsTime")) {
                                try {
                                    Date date = parseTime(transport);
                                    transpObj.setJamsTime(date);
                                } catch (ParseException e) {
                                    Timber.e(e, "GetOrderTransportRequest parse");
                                }
                            }

                            // JamsPathLength is optional too; any parse error is logged and the
                            // vehicle is still added.
                            if (transport.hasAttribute("JamsPathLength")) {
                                try {
                                    transpObj.setPathLength(Double.parseDouble(transport.getAttribute("JamsPathLength").toString()));
                                } catch (Exception e) {
                                    Timber.e(e, "Parse JamsPathLength failed");
                                }
                            }
                            // Keyed by driver: DriverId 42 gives "id 42". Two vehicles with the
                            // same driver keep only the later one.
                            orders.put("id " + transpObj.DriverId, transpObj);
                        }
                    } catch (Exception e) {
                        Timber.e(e, "GetOrderTransportRequest parse");
                        // Fallback for a Transports value that is not a single SoapObject: it is
                        // read as a Vector, with an empty one passed as the default. Entries the
                        // first pass already stored are overwritten under the same keys.
                        Vector<Object> transports = ParseUtil.vectorOrElse(response, "Transports", new Vector<>());
                        for (int i = 0; i < transports.size(); i++) {
                            SoapObject transport = (SoapObject) transports.get(i);

                            TransportInfo transpObj = new TransportInfo(transport.getAttribute("Brand").toString(), transport.getAttribute("Model").toString(), transport.getAttribute("Color").toString(), transport.getAttribute("RegNum").toString(), transport.getAttribute("Driver").toString(),
                                    Long.valueOf(transport.getAttribute("DriverId").toString()), Double.valueOf(transport.getAttribute("Lat").toString()), Double.valueOf(transport.getAttribute("Lon").toString()), Double.valueOf(transport.getAttribute("Direction").toString()),
                                    Double.valueOf(transport.getAttribute("Speed").toString()), Integer.parseInt(transport.getAttribute("Status").toString()));

                            // This pass reads JamsTime but not JamsPathLength.
                            if (transport.hasAttribute("JamsTime")) {
                                try {
                                    Date date = parseTime(transport);
                                    transpObj.setJamsTime(date);
                                } catch (ParseException e1) {
                                    Timber.e(e1, "GetOrderTransportRequest parse");
                                }
                            }

                            orders.put("id " + transpObj.DriverId, transpObj);
                        }
                    }
                }
                // Ends the loop after the first body, because r-- then leaves -1.
                r = 0;
            } else {
                // Marks the failed attempt; after five failures the returned map holds only code
                // "-1".
                orders.put("code", "-1");
            }
        }
        return orders;
    }

    /**
     * Parses JamsTime as a time of day with milliseconds and an RFC 822 zone. The pattern's Z
     * letter needs a numeric offset, so a trailing literal "Z" is rewritten first: "14:05:30.250Z"
     * becomes "14:05:30.250+0000", while "14:05:30.250+0300" passes unchanged. A value without
     * milliseconds or zone throws ParseException, which callers log.
     */
    private Date parseTime(SoapObject transport) throws ParseException {
        String soapTime = transport.getAttribute("JamsTime").toString();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSSZ");
        String inputPattern = soapTime.replaceAll("Z$", "+0000");
        return sdf.parse(inputPattern);
    }

    /**
     * The anonymous Func0 defers the SOAP call until sessionAware invokes it.
     */
    public Observable<HashMap<String, Object>> GetOrderTransportData() {
        return sessionAware(new Func0<Observable<HashMap<String, Object>>>() {
            @Override
            public Observable<HashMap<String, Object>> call() {
                return Observable.just(GetOrderTransport());
            }
        });
    }
}
