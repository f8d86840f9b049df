/*
 * Sends the ElCardPayVerify SOAP method with the user, an optional order, and the operation and
 * bank order ids, retries up to five times and maps the reply into a Response. createParams fixes
 * the request at construction. getVerifyCardPayData wraps verifyCardPay in sessionAware, and
 * verifyCardPay reads input, calls the service and collects the reply fields as strings. The map
 * step converts them into a success flag, an error code, an integer order status and a BigDecimal
 * sum.
 */
package ru.ixsalia.commands.cards;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.ixsalia.commands.SessionAwareRequest;

import rx.Observable;

import timber.log.Timber;

public class VerifyCardPayRequest extends SessionAwareRequest {
    private static final String METHOD = "ElCardPayVerify";
    private static final String ACTION = "http://orders.backend.example#" + METHOD;

    public VerifyCardPayRequest(long userId, long orderId, long operationId, String bankOrderId) {
        super(createParams(userId, orderId, operationId, bankOrderId));
    }

    /**
     * Takes the operation id and bank order id of the same kinds BeginCardPayRequest.Response
     * exposes.
     */
    private static HashMap<String, Object> createParams(long userId, long orderId, long operationId,
                                                        String bankOrderId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("UserId", userId);
        // An orderId of 0 is left out rather than sent.
        if (orderId != 0) {
            params.put("OrderId", orderId);
        }
        params.put("OperationId", operationId);
        // Language is fixed to "ru" and not taken from the caller.
        params.put("Language", "ru");
        params.put("BankOrderId", bankOrderId);

        return params;
    }

    /**
     * Makes the call up to five times. When no attempt yields a body, the last call error is thrown.
     */
    private HashMap<String, Object> verifyCardPay() {

        // Replaced once a body arrives; a run without a body throws, so this empty map is never
        // returned.
        HashMap<String, Object> result = new HashMap<>();
        boolean success = true;
        int attempts = 5;
        SoapObject soapObject = null;
        Exception callError = null;
        // retry the call up to five times until a response body arrives
        while (success && attempts > 0) {
            // Counting down first limits the loop to five calls; the loop also stops at the first
            // pass that yields a body.
            attempts--;
            SoapObject request
                    = new SoapObject("http://orders.backend.example/", METHOD);

            for (Map.Entry<String, Object> param : input.entrySet()) {
                request.addProperty(param.getKey(), param.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            // Each pass uses a new transport with a 10000 ms timeout.
            HttpTransportSE ht = new HttpTransportSE("https://api.backend.example:13440", 1000 * 10);
            ht.debug = true;
            try {
                ht.call(ACTION, envelope);
                Timber.d("dump Request: %s", ht.requestDump);
                Timber.d("dump response: %s", ht.responseDump);
                // The cast is inside the try, so a body of another type counts as a failed
                // attempt.
                soapObject = (SoapObject) envelope.bodyIn;
            } catch (Exception e) {
                callError = e;
                Timber.e(e, "VerifyCardPayRequest");
            }

            if (soapObject != null) {
                try {

                    result = new HashMap<>();
                    // A missing return child throws here, so ErrorCode, OrderStatus and Sum are
                    // not stored for that reply.
                    result.put("code", ((SoapObject) soapObject.getProperty("return")).getAttribute("code").toString());

                    result.put("ErrorCode", soapObject.getPropertySafelyAsString("ErrorCode"));

                    result.put("ErrorMessage", soapObject.getPropertySafelyAsString("ErrorMessage"));

                    // OrderStatus and Sum are kept as text here and converted only in
                    // getVerifyCardPayData.
                    result.put("OrderStatus", soapObject.getPropertySafelyAsString("OrderStatus"));

                    result.put("Sum", soapObject.getPropertySafelyAsString("Sum"));

                } catch (Exception ce) {
                    Timber.e(ce, "VerifyCardPayRequest parse");
                }
                // Any body ends the loop, even one that fails to parse.
                success = false;
            }
        }
        // No body after five attempts: the last call error ends the Observable.
        if (soapObject == null) {
            // The exception from the last attempt becomes the cause.
            throw new RuntimeException(callError);
        }

        return result;
    }

    public Observable<Response> getVerifyCardPayData() {
        // The SOAP call runs when sessionAware invokes this supplier, because Observable.just is
        // handed a finished map.
        return sessionAware(() -> Observable.just(verifyCardPay()))
                .map(hashMap -> new Response("1".equals(hashMap.get("code")),
                        Integer.parseInt(hashMap.get("ErrorCode").toString()),
                        hashMap.get("ErrorMessage").toString(),
                        Integer.parseInt(hashMap.get("OrderStatus").toString()),
                        new BigDecimal(hashMap.get("Sum").toString())));
    }

    /**
     * Immutable verification result: the success flag, the error code and message, the order
     * status number and the sum.
     */
    public static class Response {

        private final boolean apiSuccess;
        private final int errorCode;
        private final String errorMessage;
        private final int orderStatus;
        private final BigDecimal sum;

        /**
         * The fields are assigned in a different order from the parameters; each still goes to its
         * own field.
         */
        Response(boolean apiSuccess, int errorCode, String errorMessage, int orderStatus, BigDecimal sum) {
            this.apiSuccess = apiSuccess;
            this.errorMessage = errorMessage;
            this.errorCode = errorCode;
            this.orderStatus = orderStatus;
            this.sum = sum;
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

        public int getOrderStatus() {
            return orderStatus;
        }

        public BigDecimal getSum() {
            return sum;
        }
    }
}
