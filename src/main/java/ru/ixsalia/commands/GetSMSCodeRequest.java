/*
 * Requests an SMS code over SOAP and returns the service's "description" and "code". Unlike the
 * session-aware requests, it holds its own input map, and GetSMSCodeData only defers and guards
 * the call. GetSMSCode filters the input keys, sets up a plain serializer with an OrderPathPoint
 * mapping and retries up to five times until a body arrives.
 */
package ru.ixsalia.commands;

import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.ixsalia.structures.OrderPathPoint;

import rx.Observable;

import timber.log.Timber;

public class GetSMSCodeRequest {
    private static final String METHOD = "GetSMSCode";
    private static final String ACTION = "http://soap.dispatch.example#GetSMSCode";
    private final HashMap<String, Object> input;

    public GetSMSCodeRequest(HashMap<String, Object> input) {
        this.input = input;
    }

    private HashMap<String, Object> GetSMSCode() {
        HashMap<String, Object> map = new HashMap<>();
        SoapObject response = null;
        // заталкиваем запрос 5 раз, если не проходит.

        for (int r = 5; r > 0; r--) {
            SoapObject request = new SoapObject("http://soap.dispatch.example/", METHOD);

            for (HashMap.Entry<String, Object> elem : input.entrySet()) {
                // Keys that contain "Point" anywhere, and the exact key "TimeOn", are left out of
                // the request; every other entry is sent. Both tests are free of side effects, so
                // the non-short-circuit & gives the same result as &&.
                boolean isNotPointKey = !elem.getKey().contains("Point");
                boolean isNotTimeOnKey = !elem.getKey().equals("TimeOn");
                if (isNotPointKey & isNotTimeOnKey) {
                    request.addProperty(elem.getKey(), elem.getValue());
                }

            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // implicitTypes omits generated type attributes, setAddAdornments(false) omits id and
            // root adornments, and the mapping ties OrderPathPoint to the service namespace for
            // serialization.
            envelope.dotNet = false;
            envelope.implicitTypes = true;
            envelope.setAddAdornments(false);
            envelope.addMapping("http://soap.dispatch.example/", "OrderPathPoint", OrderPathPoint.class);
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://api.dispatch.example:13440", 10000);
            androidHttpTransport.debug = true;
            try {
                androidHttpTransport.call(ACTION, envelope);
                Timber.d("dump Request: %s" , androidHttpTransport.requestDump);
                Timber.d("dump response: %s" , androidHttpTransport.responseDump);
                response = (SoapObject) envelope.bodyIn;

            } catch (Exception e) {
                Timber.e(e, "GetSMSCodeRequest");
            }

            if (response != null) {
                try {
                    // A fresh map discards the "des" marker left by earlier failed attempts.
                    map = new HashMap<>();
                    SoapObject operation = (SoapObject) response.getProperty("return");
                    // Проверка на наличие ошибки сервиса.
                    map.put("description", operation.getAttribute("description"));

                    map.put("code", operation.getAttribute("code").toString());
                } catch (Exception e) {
                    Timber.e(e, "GetSMSCodeRequest parse");
                }
                // Ends the loop after the first body, even if parsing threw, because r-- then
                // leaves -1.
                r = 0;
            } else {
                // Marks the failed attempt; if all five fail, the map holds only "des" with the
                // string "null" and no "code".
                map.put("des", "null");
            }
        }
        return map;
    }

    public Observable<HashMap<String, Object>> GetSMSCodeData() {
        // defer runs GetSMSCode at each subscription, so every subscriber triggers its own
        // request. An exception escaping it is logged and delivered as onError instead of being
        // thrown at the caller.
        return Observable.defer(() -> {
            try {
                return Observable.just(GetSMSCode());
            } catch (Exception e) {
                Timber.e(e, "GetSMSCodeRequest");
                return Observable.error(e);
            }
        });
    }
}
