/*
 * Requests the nearest vehicles from the dispatch SOAP service, with richer vehicle details than
 * the near-transport call. It uses the same loop of up to five SOAP 1.1 calls built from the
 * constructor's input map. A code of "1" with a Transports child yields TransportInfo objects with
 * brand, model, colour, driver, position, speed and status, plus an optional jams time parsed as a
 * clock time. The result is exposed as an Observable through sessionAware.
 */
package ru.ixsalia.commands;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.ixsalia.structures.TransportInfo;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class GetNearestTransportRequest extends SessionAwareRequest {

    private static final String METHOD = "GetNearestTransport";
    private static final String ACTION = "http://orders.dispatch.example#GetNearestTransport";

    public GetNearestTransportRequest(HashMap<String, Object> input) {
        super(input);
    }

    /**
     * Returns "code" plus one TransportInfo per vehicle, keyed "id <DriverId>". Blocks on the
     * network.
     */
    private HashMap<String, Object> GetNearestTransport() {
        HashMap<String, Object> out = new HashMap<>();
        SoapObject response = null;
        // Decremented before each call for at most five attempts, and zeroed once a response is
        // handled.
        int repeat = 5;

        // Up to five attempts; stops after the first response has been handled
        while(repeat > 0) {
            SoapObject request = new SoapObject("http://orders.dispatch.example/", METHOD);

            for (Map.Entry<String, Object> entry : input.entrySet()) {
                request.addProperty(entry.getKey(), entry.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            HttpTransportSE transport = new HttpTransportSE("https://api.dispatch.example:13440", 10000);
            transport.debug = true;
            repeat--;
            try {
                transport.call(ACTION, envelope);
                response = (SoapObject) envelope.bodyIn;
                // These dumps are filled only because debug was set on the transport.
                Timber.d("dump Request: %s", transport.requestDump);
                Timber.d("dump response: %s", transport.responseDump);
            } catch (Exception e) {
                Timber.e(e, "GetNearestTransportRequest");
            }
            if (response != null) {
                out = new HashMap<>();
                String code = ((SoapObject)response.getProperty("return")).getAttribute("code").toString();
                out.put("code", code);
                // Any code other than "1" returns a map holding only the code.
                if (!"1".equals(code)) return out;
                if ("1".equals(code)) {
                    // Without a Transports child the result holds just code "1".
                    if (response.hasProperty("Transports")) {
                        try {
                            SoapObject result = (SoapObject)response.getProperty("Transports");

                            for (int j = 0; j < result.getPropertyCount(); j++) {
                                SoapObject vehicle = (SoapObject)result.getProperty(j);
                                // All eleven attributes are required. DriverId must parse as a
                                // long, Lat, Lon, Direction and Speed as doubles, and Status as an
                                // int. Any failure goes to the fallback below.
                                TransportInfo data = new TransportInfo(vehicle.getAttribute("Brand").toString(),
                                        vehicle.getAttribute("Model").toString(), vehicle.getAttribute("Color").toString(), vehicle.getAttribute("RegNum").toString(),vehicle.getAttribute("Driver").toString(),
                                        Long.valueOf(vehicle.getAttribute("DriverId").toString()),
                                        Double.valueOf(vehicle.getAttribute("Lat").toString()), Double.valueOf(vehicle.getAttribute("Lon").toString()),
                                        Double.valueOf(vehicle.getAttribute("Direction").toString()), Double.valueOf(vehicle.getAttribute("Speed").toString()),
                                        Integer.parseInt(vehicle.getAttribute("Status").toString()));

                                // JamsTime is optional. "hh:mm aa" is a 12-hour clock with an
                                // AM/PM marker in the default locale, so "03:15 PM" parses to
                                // 15:15 with only the time-of-day fields set. A ParseException
                                // drops only the jams time, and the vehicle is still stored.
                                if (vehicle.hasAttribute("JamsTime")) {
                                    try {
                                        Date date = new SimpleDateFormat("hh:mm aa").parse(vehicle.getAttribute("JamsTime").toString());
                                        data.setJamsTime(date);
                                    } catch (ParseException e) {
                                        Timber.e(e, "GetNearestTransportRequest parse");
                                    }

                                }
                                // Vehicles with the same DriverId field overwrite each other.
                                out.put("id "+data.DriverId, data);
                            }
                        } catch (Exception e) {
                            // Reached by non-parse exceptions such as NumberFormatException or
                            // ClassCastException. Vehicles already stored remain in out.
                            Timber.e(e, "GetNearestTransportRequest parse");
                            // Fall back to reading the transport list as a Vector
                            Vector<SoapObject> result = ParseUtil.vectorOrElse(response, "Transports", new Vector<>());
                            for (int j = 0; j < result.size(); j++) {
                                SoapObject vehicle = result.get(j);
                                TransportInfo data = new TransportInfo(vehicle.getAttribute("Brand").toString(),
                                        vehicle.getAttribute("Model").toString(), vehicle.getAttribute("Color").toString(), vehicle.getAttribute("RegNum").toString(),vehicle.getAttribute("Driver").toString(),
                                        Long.valueOf(vehicle.getAttribute("DriverId").toString()),
                                        Double.valueOf(vehicle.getAttribute("Lat").toString()), Double.valueOf(vehicle.getAttribute("Lon").toString()),
                                        Double.valueOf(vehicle.getAttribute("Direction").toString()), Double.valueOf(vehicle.getAttribute("Speed").toString()),
                                        Integer.parseInt(vehicle.getAttribute("Status").toString()));

                                if (vehicle.hasAttribute("JamsTime")) {
                                    try {
                                        Date date = new SimpleDateFormat("hh:mm aa").parse(vehicle.getAttribute("JamsTime").toString());
                                        data.setJamsTime(date);
                                    } catch (ParseException e1) {
                                        Timber.e(e1, "GetNearestTransportRequest parse");
                                    }

                                }
                                out.put("id "+data.DriverId, data);
                            }
                        }
                    }
                }
                // Stops retrying once a response with code "1" has been processed, whatever the
                // parse outcome.
                repeat = 0;
            }
        }
        return out;
    }

    /**
     * GetNearestTransport runs when sessionAware invokes the factory, and its map is emitted once.
     */
    public Observable<HashMap<String, Object>> GetNearestTransportData() {
        return sessionAware(new Func0<Observable<HashMap<String, Object>>>() {
            @Override
            public Observable<HashMap<String, Object>> call() {
                return Observable.just(GetNearestTransport());
            }
        });
    }
}
