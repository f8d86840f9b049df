/*
 * Sends client settings to the SOAP order service under the session checks of SessionAwareRequest.
 * sendClientSettings posts every input entry, including the UserId and SessionId the base class
 * writes, and builds a result map with code and description. setClientSettings hands it to
 * sessionAware, which may re-login or recreate the session and call it again.
 */
package ru.ixsalia.commands;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class SetClientSettingsRequest extends SessionAwareRequest {
    private static final String ACTION = "http://orderservice2.taxiapi.pro#SetClientSettings";
    private static final String METHOD = "SetClientSettings";

    public SetClientSettingsRequest(HashMap<String, Object> input) { super(input); }

    private HashMap<String, Object> sendClientSettings() {

        SoapObject response = null;
        HashMap<String, Object> result = new HashMap<>();
        int count = 5;
        // Allows up to five attempts, and only an empty reply body triggers another one.
        while (count > 0) {
            SoapObject request = new SoapObject("http://orderservice2.taxiapi.pro/", METHOD);

            for (Map.Entry<String, Object> entry : input.entrySet()) {
                request.addProperty(entry.getKey(), entry.getValue());

            }

            // Uses the envelope's default settings, with no dotNet, implicit type or adornment
            // options set.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);


            envelope.setOutputSoapObject(request);

            HttpTransportSE transport = new HttpTransportSE("https://soap-gateway.example:13440", 10000);
            transport.debug = true;
            count--;
            try {

                transport.call(ACTION, envelope);
                response = (SoapObject) envelope.bodyIn;

            } catch (Exception e) {
                Timber.e(e,"SetClientSettingsRequest");
            }

            if (response != null) {

                result = new HashMap<>();
                String code="-1";
                try {

                    SoapObject ret = (SoapObject) response.getProperty("return");
                    code = ret.getAttribute("code").toString();
                    result.put("description", ret.getAttribute("description"));
                    result.put("code", code );
                    // A non-success code returns at once with code and description, so
                    // sessionAware can act on it. For example, "6" leads to a new session.
                    if(!SUCCESS.equals(code))return result;

                } catch (Exception e) {
                    Timber.e(e,"SetClientSettingsRequest parse");
                    // A reply without return or code is reported as "-1" and is not retried.
                    result.put("code", "-1" );
                }

                count = 0;
            } else {
                result.put("des", "null");
                // Each empty attempt leaves des "null" and code "-1", which is what the caller
                // gets after five failures.
                result.put("code", "-1" );
            }

        }
        return result;

    }

    public Observable<HashMap<String, Object>> setClientSettings() {
        // sendClientSettings runs inside call(), so the retry after re-login rebuilds the request
        // from input with the updated ids.
        return sessionAware(new Func0<Observable<HashMap<String, Object>>>() {
            @Override
            public Observable<HashMap<String, Object>> call() {
                return Observable.just(sendClientSettings());
            }
        });
    }
}
