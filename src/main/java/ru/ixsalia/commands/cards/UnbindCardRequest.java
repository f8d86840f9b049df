/*
 * Sends the ElCardUnBind SOAP method with a user id and binding id, retries up to five times and
 * reports the server's code and error fields. The constructor fixes the request map.
 * getUnbindCardData wraps unbindCard in sessionAware, and unbindCard reads input, calls the
 * service and returns the fields as strings for the map step to convert.
 */
package ru.ixsalia.commands.cards;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.ixsalia.commands.SessionAwareRequest;

import rx.Observable;

import timber.log.Timber;

public class UnbindCardRequest extends SessionAwareRequest {
    private static final String METHOD = "ElCardUnBind";
    private static final String ACTION = "http://orders.backend.example#" + METHOD;

    public UnbindCardRequest(long userId, String bindingId) {
        super(createParams(userId, bindingId));
    }

    /**
     * The binding id is sent as given; this request has no language, order or URL fields.
     */
    private static HashMap<String, Object> createParams(long userId, String bindingId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("UserId", userId);
        params.put("BindingId", bindingId);

        return params;
    }

    /**
     * Makes the call up to five times. When no attempt yields a body, the last call error is thrown.
     */
    private HashMap<String, Object> unbindCard() {

        // Replaced once a body arrives; when none arrives the method throws, so this empty map is
        // never returned.
        HashMap<String, Object> result = new HashMap<>();
        boolean success = true;
        int attempts = 5;
        SoapObject soapObject = null;
        Exception callError = null;
        // retry the call up to five times until a response body arrives
        while (success && attempts > 0) {
            // The count drops before each call, so at most five calls are made; a body on the
            // second pass stops after two.
            attempts--;
            SoapObject request
                    = new SoapObject("http://orders.backend.example/", METHOD);

            for (Map.Entry<String, Object> param : input.entrySet()) {
                request.addProperty(param.getKey(), param.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            // A 10000 ms timeout per attempt bounds the total wait to about fifty seconds when
            // every call times out.
            HttpTransportSE ht = new HttpTransportSE("https://api.backend.example:13440", 1000 * 10);
            ht.debug = true;
            try {
                ht.call(ACTION, envelope);
                Timber.d("dump Request: %s", ht.requestDump);
                Timber.d("dump response: %s", ht.responseDump);
                // Because the cast is inside the try, an unexpected body type is treated as a
                // failed attempt.
                soapObject = (SoapObject) envelope.bodyIn;
            } catch (Exception e) {
                callError = e;
                Timber.e(e, "UnbindCardRequest");
            }

            if (soapObject != null) {
                try {

                    result = new HashMap<>();
                    // The code attribute of the return child is the only success signal here; if
                    // return is missing this throws and ErrorCode is not stored.
                    result.put("code", ((SoapObject) soapObject.getProperty("return")).getAttribute("code").toString());

                    result.put("ErrorCode", soapObject.getPropertySafelyAsString("ErrorCode"));

                    result.put("ErrorMessage", soapObject.getPropertySafelyAsString("ErrorMessage"));

                } catch (Exception ce) {
                    Timber.e(ce, "BindCardRequest parse");
                }
                // After the try, so any body ends the loop, even one that could not be parsed.
                success = false;
            }
        }
        // No body after five attempts: the last call error ends the Observable.
        if (soapObject == null) {
            // callError is the exception from the last attempt only.
            throw new RuntimeException(callError);
        }

        return result;
    }

    public Observable<Response> getUnbindCardData() {
        // unbindCard runs when sessionAware invokes the supplier, because Observable.just takes
        // its finished result.
        return sessionAware(() -> Observable.just(unbindCard()))
                .map(hashMap -> new Response("1".equals(hashMap.get("code")),
                        Integer.parseInt(hashMap.get("ErrorCode").toString()),
                        hashMap.get("ErrorMessage").toString()));
    }

    /**
     * Immutable outcome of the unbind call: the success flag and the server error code and
     * message.
     */
    public static class Response {

        private final boolean apiSuccess;
        private final int errorCode;
        private final String errorMessage;

        Response(boolean apiSuccess, int errorCode, String errorMessage) {
            this.apiSuccess = apiSuccess;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public boolean isApiSuccess() {
            return apiSuccess;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
