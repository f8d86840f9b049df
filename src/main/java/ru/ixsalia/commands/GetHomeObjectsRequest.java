/*
 * Fetches a list of home objects from a SOAP service and returns them as a map from each object's
 * Id to its Name, next to a "code" entry holding the service's return code. GetHomeObjectsData
 * passes a Func0 to the inherited sessionAware, and the SOAP exchange in GetHomeObjects runs only
 * when that Func0 is called. The request body is built from every entry of the inherited input
 * map.
 */
package ru.ixsalia.commands;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class GetHomeObjectsRequest extends SessionAwareRequest {

    private static final String ACTION = "http://orders.example#GetHomeObjects";
    private static final String METHOD = "GetHomeObjects";

    public GetHomeObjectsRequest(HashMap<String, Object> request) {
        super(request);
    }

    /**
     * Makes up to five attempts. An attempt that throws leaves soapResult null, so the loop goes
     * on. The first non-null response ends the loop, either through the early return or through
     * count = 0. If all five attempts fail, the empty HashMap created below is returned with no
     * "code" key.
     */
    private HashMap<String, Object> GetHomeObjects() {

        HashMap<String, Object> result = new HashMap<>();

        // Number of request attempts
        int count = 5;

        SoapObject soapResult = null;

        while (count > 0) {

            SoapObject request = new SoapObject("http://orders.example/", METHOD);

            for (Map.Entry<String, Object> entry: input.entrySet()) {
                request.addProperty(entry.getKey(), entry.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            envelope.setOutputSoapObject(request);

            HttpTransportSE transport = new HttpTransportSE("https://api.orders.example:13440", 10000);

            transport.debug = true;

            // The counter goes down before the call, so a call that throws still uses up one of
            // the five attempts.
            --count;

            try {

                transport.call(ACTION, envelope);

                soapResult = (SoapObject) envelope.bodyIn;
            }
            catch (Exception e) {

                Timber.e(e, "GetHomeObjectsRequest");
            }

            if (soapResult != null) {

                // A LinkedHashMap keeps "code" first and the homes in response order. Codes and
                // homes share one map, so a home whose Id is "code" replaces that entry.
                result = new LinkedHashMap<>();

                SoapObject ret = (SoapObject) soapResult.getProperty("return");

                String code = ret.getAttribute("code").toString();

                result.put("code", code);

                // Any code other than "1" returns only the code, with no homes.
                if (!"1".equals(code)) {
                    return result;
                }

                // Successful
                try {

                    SoapObject objects = (SoapObject) soapResult.getProperty("ObjectsList");

                    for (int i = 0; i < objects.getPropertyCount(); i++) {

                        SoapObject homeObject = (SoapObject) objects.getProperty(i);

                        result.put(homeObject.getAttribute("Id").toString(), homeObject.getAttribute("Name").toString());
                    }
                } catch (Exception e) {

                    Timber.e(e, "GetHomeObjectsRequest parse");

                    // The list may also come back as a Vector
                    Vector<SoapObject> objects = (Vector<SoapObject>) soapResult.getProperty("ObjectsList");

                    for (int i = 0; i < objects.size(); i++) {

                        SoapObject homeObject = objects.get(i);

                        result.put(homeObject.getAttribute("Id").toString(), homeObject.getAttribute("Name").toString());
                    }
                }

                // Ends the loop once a response has been handled, so a successful attempt is never
                // repeated.
                count = 0;
            }
        }

        return result;
    }

    public Observable<HashMap<String, Object>> GetHomeObjectsData() {

        return sessionAware(new Func0<Observable<HashMap<String, Object>>>() {
            @Override
            public Observable<HashMap<String, Object>> call() {
                // Observable.just receives an already computed map, so the blocking SOAP exchange
                // runs on whatever thread calls this Func0.
                return Observable.just(GetHomeObjects());
            }
        });
    }
}
