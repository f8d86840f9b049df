/*
 * Sends the ElCardBind SOAP method for a user with a language and two return URLs, retries up to
 * five times and maps the reply into a Response. createParams fixes the request map at
 * construction. getBindCardData wraps bindCard in sessionAware, and bindCard reads input, calls
 * the service and collects the reply fields as strings. The map step then turns those strings into
 * a success flag, an error code, a form URL and an operation id.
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

public class BindCardRequest extends SessionAwareRequest {
    private static final String METHOD = "ElCardBind";
    private static final String ACTION = "http://orders.backend.example#" + METHOD;

    public BindCardRequest(long userId, String language, String returnUrl, String failUrl) {
        super(createParams(userId, language, returnUrl, failUrl));
    }

    /**
     * The caller supplies the language here, and no order, sum or binding id is sent.
     */
    private static HashMap<String, Object> createParams(long userId, String language, String returnUrl, String failUrl) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("UserId", userId);
        params.put("Language", language);
        params.put("ReturnURL", returnUrl);
        params.put("FailURL", failUrl);

        return params;
    }

    /**
     * Makes the call up to five times and returns the parsed fields. When no attempt yields a
     * body, the last call error is thrown.
     */
    private HashMap<String, Object> bindCard() {

        // Replaced by a fresh map once a body arrives; this initial empty map is never returned,
        // because a run without a body throws below.
        HashMap<String, Object> result = new HashMap<>();
        boolean success = true;
        int attempts = 5;
        SoapObject soapObject = null;
        Exception callError = null;
        // retry the call up to five times until a response body arrives
        while (success && attempts > 0) {
            // Counting down before the call caps the loop at five passes: with two failures and a
            // body on the third pass, three calls are made.
            attempts--;
            SoapObject request
                    = new SoapObject("http://orders.backend.example/", METHOD);

            for (Map.Entry<String, Object> param : input.entrySet()) {
                request.addProperty(param.getKey(), param.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            // Each attempt has its own transport and waits up to 10000 ms.
            HttpTransportSE ht = new HttpTransportSE("https://api.backend.example:13440", 1000 * 10);
            ht.debug = true;
            try {
                ht.call(ACTION, envelope);
                Timber.d("dump Request: %s", ht.requestDump);
                Timber.d("dump response: %s", ht.responseDump);
                // A null body leaves soapObject null, so the loop tries again without setting
                // callError.
                soapObject = (SoapObject) envelope.bodyIn;
            } catch (Exception e) {
                callError = e;
                Timber.e(e, "BindCardRequest");
            }

            if (soapObject != null) {
                try {

                    result = new HashMap<>();
                    // The code attribute of the return child decides apiSuccess later; a missing
                    // return child throws here and leaves ErrorCode and the later keys unset.
                    result.put("code", ((SoapObject) soapObject.getProperty("return")).getAttribute("code").toString());

                    result.put("ErrorCode", soapObject.getPropertySafelyAsString("ErrorCode"));

                    result.put("ErrorMessage", soapObject.getPropertySafelyAsString("ErrorMessage"));

                    result.put("formUrl", soapObject.getPropertySafelyAsString("formUrl"));

                    result.put("OperationId", soapObject.getPropertySafelyAsString("OperationId"));

                } catch (Exception ce) {
                    Timber.e(ce, "BindCardRequest parse");
                }
                // Placed after the try so that a parse failure also stops the retries.
                success = false;
            }
        }
        // No body after five attempts: the last call error ends the Observable.
        if (soapObject == null) {
            // callError holds only the latest failed attempt; earlier failures are only logged.
            throw new RuntimeException(callError);
        }

        return result;
    }

    public Observable<Response> getBindCardData() {
        // The SOAP work happens when sessionAware calls this supplier, because Observable.just
        // gets a finished map.
        return sessionAware(() -> Observable.just(bindCard()))
                .map(hashMap -> new Response("1".equals(hashMap.get("code")),
                        Integer.parseInt(hashMap.get("ErrorCode").toString()),
                        hashMap.get("ErrorMessage").toString(),
                        hashMap.get("formUrl").toString(),
                        Long.parseLong(hashMap.get("OperationId").toString())));
    }

    /**
     * Immutable view of the bind reply, holding the form URL and operation id exactly as parsed.
     */
    public static class Response {

        private final boolean apiSuccess;
        private final int errorCode;
        private final String errorMessage;
        private final String formUrl;
        private final long operationId;

        Response(boolean apiSuccess, int errorCode, String errorMessage, String formUrl, long operationId) {
            this.apiSuccess = apiSuccess;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.formUrl = formUrl;
            this.operationId = operationId;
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

        public String getFormUrl() {
            return formUrl;
        }

        public long getOperationId() {
            return operationId;
        }
    }
}
