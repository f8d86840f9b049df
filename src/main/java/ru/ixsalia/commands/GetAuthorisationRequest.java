/*
 * Calls the remote GetAuthorisation SOAP operation with the inherited input map as its parameters
 * and flattens the reply into a map. getAuthorisation does the blocking exchange and retries until
 * a response body arrives. getAuthorisationData wraps it in an Observable through sessionAware, so
 * the exchange runs only when that factory is invoked. A reply with code "1" also carries
 * credential fields, and "-1" is written when no body ever arrived.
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

public class GetAuthorisationRequest extends SessionAwareRequest {
    private final static String METHOD = "GetAuthorisation";
    private final static String ACTION = "http://orders.dispatch.example#GetAuthorisation";

    public GetAuthorisationRequest(HashMap<String, Object> requestData) {
        super(requestData);
    }

    /**
     * Makes up to five attempts, each with a fresh request and envelope. A failed call leaves
     * response null and writes code "-1" and des "null", so if all five fail those two entries are
     * returned, after up to five 10-second timeouts.
     */
    private HashMap<String, Object> getAuthorisation() {
        int requestCounter = 5;
        SoapObject response = null;
        HashMap<String, Object> responseMap = new HashMap<>();
        // Up to five attempts; stops once a response body has been received
        while (requestCounter > 0) {
            SoapObject request = new SoapObject("http://orders.dispatch.example/", METHOD);
            // Each input entry becomes one request property, in the map's iteration order.
            for (Map.Entry<String, Object> param : input.entrySet()) {
                request.addProperty(param.getKey(), param.getValue());
            }
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
                // The timeout is in milliseconds, here 10 000. Setting debug makes the transport
                // keep raw request and response dumps.
                HttpTransportSE androidHttpTransport = new HttpTransportSE("https://api.dispatch.example:13440", 10*1000);
                androidHttpTransport.debug = true;

                // Counting down before the call means a thrown exception still uses up the
                // attempt.
                requestCounter--;
                try {
                    androidHttpTransport.call(ACTION, envelope);
                    response = (SoapObject) envelope.bodyIn;
                } catch (Exception e) {
                    Timber.e(e, "GetAuhtorisationRequest");
                }
                // Once a body arrives the loop ends whatever the parse outcome. The map is
                // replaced, so failure entries from earlier attempts are dropped.
                if (response != null) {
                    requestCounter = 0;
                    responseMap = new HashMap<>();
                    try {
                        SoapObject authorisationResponse = (SoapObject) response.getProperty("return");
                        String status = authorisationResponse.getAttribute("code").toString();
                        responseMap.put("code", status);
                        // Credential fields are copied only on code "1"; any other code returns a
                        // map with just "code". Login is stored under "User", and each optional
                        // field is copied only when present and not null.
                        if ("1".equals(status)) {
                            if (response.hasProperty("Login") && response.getProperty("Login") != null) {
                                responseMap.put("User",response.getProperty("Login").toString());
                            }
                            if(response.hasProperty("Password") && response.getProperty("Password") != null) {
                                responseMap.put("Password",response.getProperty("Password").toString());
                            }
                            if (response.hasProperty("SendSMSConfirm") && response.getProperty("SendSMSConfirm") != null) {
                                responseMap.put("SendSMSConfirm",response.getProperty("SendSMSConfirm").toString());
                            }
                            responseMap.put("code", authorisationResponse.getAttribute("code").toString());
                            // description is stored as the raw attribute object, not as a string.
                            responseMap.put("description", authorisationResponse.getAttribute("description") );
                        }

                    } catch (Exception e) {
                        // A parse failure is logged, and the map keeps whatever entries were put
                        // before it.
                        Timber.e(e, "GetAuhtorisationRequest parse");
                    }
                } else {
                    responseMap.put("des", "null");
                    responseMap.put("code", "-1");
                }

        }
        return responseMap;
    }

    public Observable<HashMap<String, Object>> getAuthorisationData() {
        return sessionAware(new Func0<Observable<HashMap<String, Object>>>() {
            @Override
            public Observable<HashMap<String, Object>> call() {
                // The SOAP exchange runs inside call(), so it happens only when sessionAware
                // invokes this factory.
                return Observable.just(getAuthorisation());
            }
        });
    }
}
