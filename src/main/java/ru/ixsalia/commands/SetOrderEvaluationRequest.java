/*
 * Submits an order evaluation to the SOAP order service with the same session handling.
 * orderEvaluation sends the input map, including ids updated by the base class, and retries up to
 * five times on an empty reply body. It returns code and description, and setOrderEvaluation wraps
 * it in sessionAware.
 */
package ru.ixsalia.commands;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import rx.Observable;

import timber.log.Timber;

public class SetOrderEvaluationRequest extends SessionAwareRequest{
    private static final String ACTION = "http://orderservice2.taxiapi.pro#SetOrderEvaluation";
    private static final String METHOD = "SetOrderEvaluation";
    public SetOrderEvaluationRequest(HashMap<String, Object> input) {
        super(input);
    }

    private HashMap<String, Object> orderEvaluation() {

        SoapObject response = null;
        HashMap<String, Object> result = new HashMap<>();
        int count = 5;
        // Allows five attempts of 10000 ms each. The counter drops before the call, so an
        // exception from the call uses one up.
        while (count > 0) {
            SoapObject request = new SoapObject("http://orderservice2.taxiapi.pro/", METHOD);

            for (Map.Entry<String, Object> entry : input.entrySet()) {
                request.addProperty(entry.getKey(), entry.getValue());

            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);


            envelope.setOutputSoapObject(request);

            HttpTransportSE transport = new HttpTransportSE("https://soap-gateway.example:13440", 10000);
            transport.debug = true;
            count--;
            try {

                transport.call(ACTION, envelope);
                response = (SoapObject) envelope.bodyIn;

            } catch (Exception e) {
                Timber.e(e,"SetOrderEvaluation");
            }

            if (response != null) {

                // Each reply starts a new map, dropping the des marker left by earlier empty
                // attempts.
                result = new HashMap<>();
                String code="-1";
                try {

                    SoapObject ret = (SoapObject) response.getProperty("return");
                    code = ret.getAttribute("code").toString();
                    result.put("description", ret.getAttribute("description"));
                    result.put("code", code );
                    // Non-success codes such as "7" return immediately, and sessionAware then
                    // recreates the session and retries once.
                    if(!SUCCESS.equals(code))return result;

                } catch (Exception e) {
                    Timber.e(e,"SetOrderEvaluation parse");
                    result.put("code", "-1" );
                }

                count = 0;
            } else {
                result.put("des", "null");
                result.put("code", "-1" );
            }

        }
        return result;

    }

    public Observable<HashMap<String, Object>> setOrderEvaluation() {
        // The lambda calls orderEvaluation only when sessionAware invokes it, so the retry resends
        // input with the refreshed ids.
        return sessionAware(() -> Observable.just(orderEvaluation()));
    }
}
