/*
 * Fetches a user's bound cards through the ElCardGetBindings SOAP method, retries up to five times
 * and returns them as BoundedBankCard objects. The constructor stores only UserId.
 * getCardBindingsData wraps getCardBindings in sessionAware, and getCardBindings reads input,
 * calls the service and puts the error fields and a card list into one map. The map step parses
 * the error code and casts the list back for the Response.
 */
package ru.ixsalia.commands.cards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.ixsalia.cards.BoundedBankCard;
import ru.ixsalia.commands.SessionAwareRequest;

import rx.Observable;

import timber.log.Timber;

public class GetCardBindingsRequest extends SessionAwareRequest {
    private static final String METHOD = "ElCardGetBindings";
    private static final String ACTION = "http://orders.backend.example#" + METHOD;

    public GetCardBindingsRequest(long userId) {
        super(createParams(userId));
    }

    /**
     * UserId is the only request parameter.
     */
    private static HashMap<String, Object> createParams(long userId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("UserId", userId);

        return params;
    }

    /**
     * Returns the error fields as strings and the card list under Bindings, and throws when five
     * attempts give no body.
     */
    private HashMap<String, Object> getCardBindings() {

        HashMap<String, Object> result = new HashMap<>();
        boolean success = true;
        int attempts = 5;
        SoapObject soapObject = null;
        Exception callError = null;
        // retry the call up to five times until a response body arrives
        while (success && attempts > 0) {
            // Decremented before each call, so a body on the first pass means one call and five
            // failures mean five.
            attempts--;
            SoapObject request
                    = new SoapObject("http://orders.backend.example/", METHOD);

            for (Map.Entry<String, Object> param : input.entrySet()) {
                request.addProperty(param.getKey(), param.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            // Each attempt gets its own transport with a 10000 ms timeout.
            HttpTransportSE ht = new HttpTransportSE("https://api.backend.example:13440", 1000 * 10);
            ht.debug = true;
            try {
                ht.call(ACTION, envelope);
                Timber.d("dump Request: %s", ht.requestDump);
                Timber.d("dump response: %s", ht.responseDump);
                // A body of another type fails the cast inside the try and is recorded as
                // callError like a network failure.
                soapObject = (SoapObject) envelope.bodyIn;
            } catch (Exception e) {
                callError = e;
                Timber.e(e, "BindCardRequest");
            }

            if (soapObject != null) {
                try {

                    result = new HashMap<>();
                    // A missing return child throws here, so neither the error fields nor Bindings
                    // are put into result.
                    result.put("code", ((SoapObject) soapObject.getProperty("return")).getAttribute("code").toString());

                    result.put("ErrorCode", soapObject.getPropertySafelyAsString("ErrorCode"));

                    result.put("ErrorMessage", soapObject.getPropertySafelyAsString("ErrorMessage"));

                    // Put into result even when nothing is added, so a reply without cards yields
                    // an empty list rather than no entry.
                    final List<BoundedBankCard> boundedBankCards = new ArrayList<>();

                    // The cards come from the child element named FlightNums; when that value is
                    // not a SoapObject, no card is read.
                    Object bindings = soapObject.getPropertySafely("FlightNums");
                    if (bindings instanceof SoapObject) {
                        SoapObject bindingsObject = (SoapObject) bindings;
                        // Children are read by index, so the cards keep the order of the reply.
                        for (int i = 0; i < bindingsObject.getPropertyCount(); i++) {
                            // A child that is not a SoapObject is no card and is skipped.
                            if (!(bindingsObject.getProperty(i) instanceof SoapObject)) {
                                continue;
                            }
                            SoapObject bindingObject = (SoapObject) bindingsObject.getProperty(i);
                            // Each card takes the BindingId, MaskedPan and ExpiryDate attributes
                            // of its element, in that order; for example, four children with one
                            // primitive among them give three cards.
                            boundedBankCards.add(new BoundedBankCard(
                                    bindingObject.getAttributeAsString("BindingId"),
                                    bindingObject.getAttributeAsString("MaskedPan"),
                                    bindingObject.getAttributeAsString("ExpiryDate")));
                        }
                    }
                    result.put("Bindings", boundedBankCards);

                } catch (Exception ce) {
                    Timber.e(ce, "BindCardRequest parse");
                }
                // Set whether or not parsing succeeded, so a malformed reply is not retried.
                success = false;
            }
        }
        // No body after five attempts: the last call error ends the Observable.
        if (soapObject == null) {
            // Reached only when every attempt failed to produce a body; the cause is the last call
            // exception.
            throw new RuntimeException(callError);
        }

        return result;
    }

    public Observable<Response> getCardBindingsData() {
        // The unchecked cast holds because Bindings is only ever set to a List<BoundedBankCard> in
        // getCardBindings.
        return sessionAware(() -> Observable.just(getCardBindings()))
                .map(hashMap -> new Response(
                        Integer.parseInt(hashMap.get("ErrorCode").toString()),
                        hashMap.get("ErrorMessage").toString(),
                        (List<BoundedBankCard>) hashMap.get("Bindings")));
    }

    /**
     * Immutable result with the server error code and message and the cards in reply order; it has
     * no success flag.
     */
    public static class Response {

        private final int errorCode;
        private final String errorMessage;
        private final List<BoundedBankCard> cards;

        Response(int errorCode, String errorMessage, List<BoundedBankCard> cards) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.cards = cards;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public List<BoundedBankCard> getCards() {
            return cards;
        }
    }
}
