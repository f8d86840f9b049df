/*
 * Asks the dispatch SOAP service for vehicles near a point and maps each Transports entry to a
 * TransportInfo keyed by its DriverId field. It uses the same five-attempt SOAP 1.1 call as the
 * other requests, built from the constructor's input map, and exposes the result through
 * sessionAware.
 */
package ru.ixsalia.commands;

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

public class GetNearTransportRequest extends SessionAwareRequest {

    private static final String METHOD = "GetNearTransport";
    private static final String ACTION = "http://orders.dispatch.example#GetNearTransport";

    public GetNearTransportRequest(HashMap<String, Object> input) {
        super(input);
    }

    /**
     * Returns "code" and, when it is "1", one TransportInfo per vehicle. The map is empty if all
     * five calls fail.
     */
    private HashMap<String, Object> GetNearTransport() {
        HashMap<String, Object> out = new HashMap<>();
        SoapObject response = null;
        // Counts down before each call, giving at most five attempts, and is zeroed after the
        // first response is handled.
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
                // No request or response dumps are logged here, and every failure is logged at
                // error level before the next attempt.
                response = (SoapObject) envelope.bodyIn;
            } catch (Exception e) {
                Timber.e(e, "GetNearTransportRequest");
            }
            if (response != null) {
                out = new HashMap<>();
                String code = ((SoapObject)response.getProperty("return")).getAttribute("code").toString();
                out.put("code", code);
                // Any code but "1" ends the method with only the code stored.
                if (!"1".equals(code)) return out;

                try {
                    // Read without a hasProperty check, so any exception while reading it or its
                    // entries moves to the Vector fallback.
                    SoapObject result = (SoapObject)response.getProperty("Transports");

                    for (int j = 0; j < result.getPropertyCount(); j++) {
                        SoapObject vehicle = (SoapObject)result.getProperty(j);
                        // Needs all seven attributes. Lat, Lon, Direction and PathLength must
                        // parse as doubles and Status as an integer, so "2" becomes 2, while
                        // JamsTime is kept as text.
                        TransportInfo data = new TransportInfo(vehicle.getAttribute("RegNum").toString(),
                                Double.valueOf(vehicle.getAttribute("Lat").toString()), Double.valueOf(vehicle.getAttribute("Lon").toString()),
                                Double.valueOf(vehicle.getAttribute("Direction").toString()), Integer.valueOf(vehicle.getAttribute("Status").toString()).intValue(),
                                Double.valueOf(vehicle.getAttribute("PathLength").toString()), vehicle.getAttribute("JamsTime").toString());
                        // The key is "id " plus the DriverId field, so vehicles with the same
                        // DriverId overwrite each other.
                        out.put("id "+data.DriverId, data);
                    }
                } catch (Exception e) {
                    Timber.e(e, "GetNearTransportRequest parse");
                    // Fall back to reading the transport list as a Vector
                    Vector<SoapObject> result = ParseUtil.vectorOrElse(response, "Transports", new Vector<>());

                    for (int j = 0; j < result.size(); j++) {
                        SoapObject vehicle = result.get(j);
                        TransportInfo data = new TransportInfo(vehicle.getAttribute("RegNum").toString(),
                                Double.valueOf(vehicle.getAttribute("Lat").toString()), Double.valueOf(vehicle.getAttribute("Lon").toString()),
                                Double.valueOf(vehicle.getAttribute("Direction").toString()), Integer.valueOf(vehicle.getAttribute("Status").toString()).intValue(),
                                Double.valueOf(vehicle.getAttribute("PathLength").toString()), vehicle.getAttribute("JamsTime").toString());
                        out.put("id "+data.DriverId, data);
                    }
                }
                // Ends the loop whether parsing succeeded or not.
                repeat = 0;
            }
        }
        return out;
    }

    /**
     * GetNearTransport runs when the factory is invoked, and the resulting map is emitted once.
     */
    public Observable<HashMap<String, Object>> GetNearTransportData() {
        return sessionAware(new Func0<Observable<HashMap<String, Object>>>() {
            @Override
            public Observable<HashMap<String, Object>> call() {
                return Observable.just(GetNearTransport());
            }
        });
    }
}
