/*
 * Builds the request for the ElCardPayBegin SOAP method, sends it with up to five attempts and
 * turns the reply into a typed Response. The constructor runs createParams and passes the map to
 * the superclass. getBeginCardPayData wraps beginCardPay in sessionAware, and beginCardPay reads
 * input to fill each request. The parsed reply fields travel between the two as strings in a
 * HashMap keyed by element name, and the map step turns them into a success flag, numbers, the
 * form URL and the bank order id.
 */
package ru.ixsalia.commands.cards;

import com.annimon.stream.Optional;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.ixsalia.cards.BoundedBankCard;
import ru.ixsalia.cards.PaymentCard;
import ru.ixsalia.commands.SessionAwareRequest;

import rx.Observable;

import timber.log.Timber;

public class BeginCardPayRequest extends SessionAwareRequest {
    private static final String METHOD = "ElCardPayBegin";
    /**
     * The SOAP action is the namespace, a '#' and the method name, so it always matches METHOD.
     */
    private static final String ACTION = "http://orders.backend.example#" + METHOD;

    public BeginCardPayRequest(long userId, long orderId, Optional<PaymentCard> paymentCardOptional,
                               BigDecimal price, String returnUrl, String failUrl) {
        super(createParams(userId, orderId, paymentCardOptional, price, returnUrl, failUrl));
    }

    private static HashMap<String, Object> createParams(long userId, long orderId,
                                                        Optional<PaymentCard> paymentCardOptional, BigDecimal price, String returnUrl, String failUrl) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("UserId", userId);
        // An orderId of 0 leaves OrderId out of the request rather than sending zero.
        if (orderId != 0) {
            params.put("OrderId", orderId);
        }
        // BindingId is sent only when the optional holds a BoundedBankCard; an empty optional or
        // any other PaymentCard leaves it out.
        paymentCardOptional.executeIfPresent(paymentCard -> {
            if (paymentCard instanceof BoundedBankCard)
                params.put("BindingId", ((BoundedBankCard) paymentCard).getBindingId());
        });
        // The sum goes as BigDecimal text with its scale kept, so a price of 150.50 is sent as
        // "150.50".
        params.put("Sum", price.toString());
        params.put("Language", "ru");
        params.put("ReturnURL", returnUrl);
        params.put("FailURL", failUrl);

        return params;
    }

    /**
     * Returns the parsed reply fields as strings, or a partial map when parsing fails after a body
     * arrived, and throws when no attempt yields a body.
     */
    private HashMap<String, Object> beginCardPay() {

        HashMap<String, Object> result = new HashMap<>();
        boolean success = true;
        int attempts = 5;
        SoapObject soapObject = null;
        Exception callError = null;
        // retry the call up to five times until a response body arrives
        while (success && attempts > 0) {
            attempts--;
            // A fresh request, envelope and transport are built on each pass, so a failed attempt
            // leaves no state for the next one.
            SoapObject request
                    = new SoapObject("http://orders.backend.example/", METHOD);

            for (Map.Entry<String, Object> param : input.entrySet()) {
                request.addProperty(param.getKey(), param.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            // The second argument is a 10000 ms timeout, so five attempts that all time out take
            // about fifty seconds before the error is thrown.
            HttpTransportSE ht = new HttpTransportSE("https://api.backend.example:13440", 1000 * 10);
            // debug makes the transport keep the request and response text that the next two log
            // lines print.
            ht.debug = true;
            try {
                ht.call(ACTION, envelope);
                Timber.d("dump Request: %s", ht.requestDump);
                Timber.d("dump response: %s", ht.responseDump);
                // The cast sits inside the try, so a body of another type counts as a failed
                // attempt and its exception becomes callError.
                soapObject = (SoapObject) envelope.bodyIn;
            } catch (Exception e) {
                callError = e;
                Timber.e(e, "BindCardRequest");
            }

            if (soapObject != null) {
                try {

                    result = new HashMap<>();
                    // code is an attribute on the return child, not a property of the body; if
                    // return is absent this line throws and the catch leaves result without the
                    // later keys.
                    result.put("code", ((SoapObject) soapObject.getProperty("return")).getAttribute("code").toString());

                    result.put("ErrorCode", soapObject.getPropertySafelyAsString("ErrorCode"));

                    result.put("ErrorMessage", soapObject.getPropertySafelyAsString("ErrorMessage"));

                    result.put("formUrl", soapObject.getPropertySafelyAsString("formUrl"));

                    result.put("OperationId", soapObject.getPropertySafelyAsString("OperationId"));

                    result.put("BankOrderId", soapObject.getPropertySafelyAsString("BankOrderId"));


                } catch (Exception ce) {
                    Timber.e(ce, "BindCardRequest parse");
                }
                // Set after the try, so a reply that fails to parse still ends the loop and is not
                // retried.
                success = false;
            }
        }
        // No body after five attempts: the last call error ends the Observable.
        if (soapObject == null) {
            throw new RuntimeException(callError);
        }

        return result;
    }

    public Observable<Response> getBeginCardPayData() {
        // Observable.just receives an already computed map, so the network work runs when
        // sessionAware invokes this supplier, and a RuntimeException from beginCardPay is raised
        // in that call.
        return sessionAware(() -> Observable.just(beginCardPay()))
                .map(hashMap -> new Response("1".equals(hashMap.get("code")),
                        Integer.parseInt(hashMap.get("ErrorCode").toString()),
                        hashMap.get("ErrorMessage").toString(),
                        hashMap.get("formUrl").toString(),
                        Long.parseLong(hashMap.get("OperationId").toString()),
                        hashMap.get("BankOrderId").toString()));
    }

    /**
     * Immutable result of a payment start: the success flag, the server error code and message,
     * the form URL, and an operation id and bank order id of the same kinds VerifyCardPayRequest
     * takes as input.
     */
    public static class Response {

        private final boolean apiSuccess;
        private final int errorCode;
        private final String errorMessage;
        private final String formUrl;
        private final long operationId;
        private final String bankOrderId;

        Response(boolean apiSuccess, int errorCode, String errorMessage, String formUrl, long operationId, String bankOrderId) {
            this.apiSuccess = apiSuccess;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.formUrl = formUrl;
            this.operationId = operationId;
            this.bankOrderId = bankOrderId;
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

        public String getBankOrderId() {
            return bankOrderId;
        }
    }
}
