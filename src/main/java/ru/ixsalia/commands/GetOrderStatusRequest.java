/*
 * Fetches an order's status over SOAP and flattens the reply into a map. GetOrderStatusData hands
 * the blocking GetOrderStatus call to the base class's sessionAware. GetOrderStatus sends every
 * entry of the input map as a request property and retries the call up to five times until a
 * response body arrives. Once a body is parsed, the map carries "description" and "code".
 * "Status", "StatusCode" and the optional "DistributeNow" are added only when the code is "1".
 */
package ru.ixsalia.commands;

import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import rx.Observable;

import timber.log.Timber;

public class GetOrderStatusRequest extends SessionAwareRequest {
    private static final String METHOD = "GetOrderStatus";
    private static final String ACTION = "http://soap.dispatch.example#GetOrderStatus";

    public GetOrderStatusRequest(HashMap<String, Object> input) {
        super(input);
    }

    private HashMap<String, Object> GetOrderStatus() {
        HashMap<String, Object> orders = new HashMap<>();
        // Declared outside the loop so that a body from any attempt ends the retries. It stays
        // null while every call throws, so after five failed calls an empty map is returned.
        SoapObject response = null;
        // заталкиваем запрос 5 раз, если не проходит.
        for (int r = 5; r > 0; r--) {
            SoapObject request = new SoapObject("http://soap.dispatch.example/", METHOD);
            for (HashMap.Entry<String, Object> elem : input.entrySet()) {
                request.addProperty(elem.getKey(), elem.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://api.dispatch.example:13440", 10000);
            androidHttpTransport.debug = true;
            try {
                androidHttpTransport.call(ACTION, envelope);
                Timber.d("dump Request: %s" , androidHttpTransport.requestDump);
                Timber.d("dump response: %s" , androidHttpTransport.responseDump);
                response = (SoapObject) envelope.bodyIn;
            } catch (Exception e) {
                Timber.e(e, "GetOrderStatusRequest");
            }

            if (response != null) {
                try {
                    orders = new HashMap<>();
                    SoapObject operation = (SoapObject) response.getProperty("return");
                    // Проверка на наличие ошибки сервиса.
                    orders.put("description", operation.getAttribute("description"));
                    String code = operation.getAttribute("code").toString();
                    orders.put("code", code);
                    // Any code other than "1" is treated as a service error, and the map is
                    // returned holding only description and code.
                    if (!"1".equals(code)) {
                        return orders;
                    }

                    // Status and StatusCode are stored as strings, while DistributeNow below is
                    // stored as the raw property object.
                    orders.put("Status", response.getProperty("Status").toString());
                    orders.put("StatusCode", response.getProperty("StatusCode").toString());
                    if (response.hasProperty("DistributeNow")) {
                        orders.put("DistributeNow", response.getProperty("DistributeNow"));
                    }

                } catch (Exception e) {
                    Timber.e(e, "GetOrderStatusRequest parse");
                }
                // Setting r to 0 stops the loop after the first body even when parsing threw,
                // because the loop's r-- then leaves -1; a partly filled map is returned in that
                // case.
                r = 0;
            }
        }
        return orders;
    }

    /**
     * The SOAP call runs only when sessionAware invokes the lambda, not when this method is
     * called.
     */
    public Observable<HashMap<String, Object>> GetOrderStatusData() {
        return sessionAware(() -> Observable.just(GetOrderStatus()));
    }
}
