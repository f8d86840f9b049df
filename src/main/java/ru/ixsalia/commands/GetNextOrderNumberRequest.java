/*
 * Requests the next order number from the dispatch SOAP service, retrying the call up to five
 * times until a response body arrives, and returns the code and OrderNumber as strings through
 * sessionAware.
 */
package ru.ixsalia.commands;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import rx.Observable;

import timber.log.Timber;

public class GetNextOrderNumberRequest extends SessionAwareRequest {

    private static final String METHOD = "GetNextOrderNumber";
    private static final String ACTION = "http://orders.dispatch.example#GetNextOrderNumber";

    public GetNextOrderNumberRequest(HashMap<String, Object> input) {
        super(input);
    }

    /**
     * Returns "code" and, when present, "OrderNumber". The map is empty if all five calls fail.
     */
    private HashMap<String, Object> getNextOrderNumber() {
        HashMap<String, Object> out = new HashMap<>();
        SoapObject response = null;
        // Counts down before each call for at most five attempts, and is zeroed after the first
        // response.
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
                Timber.d("dump Request: %s", transport.requestDump);
                Timber.d("dump response: %s", transport.responseDump);
                response = (SoapObject) envelope.bodyIn;
            } catch (Exception e) {
                Timber.e(e, "GetNextOrderNumber");
            }
            // Any response ends the loop, even when reading it fails.
            if (response != null) {
                try {
                    out = new HashMap<>();
                    // The code is stored without being checked, so callers must test it
                    // themselves.
                    out.put("code", ((SoapObject)response.getProperty("return")).getAttribute("code").toString());
                    // OrderNumber is optional and is stored as a string.
                    if (response.hasProperty("OrderNumber")) {
                        out.put("OrderNumber", response.getPropertyAsString("OrderNumber"));
                    }
                } catch (Exception e) {
                    // A read failure leaves whatever was already put into out, which may be
                    // nothing or only "code".
                    Timber.e(e, "GetNextOrderNumber parse");
                }
                repeat = 0;
            }
        }
        return out;

    }

    public Observable<HashMap<String, Object>> getNextOrderNumberData() {
        // The lambda defers getNextOrderNumber until sessionAware invokes it.
        return sessionAware(() -> Observable.just(getNextOrderNumber()));
    }
}
