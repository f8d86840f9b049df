/*
 * Sends GetEvaluationDemand over SOAP 1.1 with the input map as properties. It copies the reply's
 * status and any returned text, cost, start time, order identifiers and addresses into a result
 * map. The call is tried up to five times, and request and response dumps are logged after each
 * transport call that returns. getEvaluationDemandData defers the work through sessionAware.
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

public class GetEvaluationDemandRequest extends SessionAwareRequest {

    private static final String METHOD = "GetEvaluationDemand";
    private static final String ACTION = "http://svc.dispatch.example#GetEvaluationDemand";

    public GetEvaluationDemandRequest(HashMap<String, Object> input) {
        super(input);
    }

    /**
     * A null body writes nothing, so five failed attempts return the empty map created here;
     * values are stored as the raw property objects, not strings, and parse errors are not caught.
     */
    private HashMap<String, Object> getEvaluationDemand() {
        HashMap<String, Object> ret = new HashMap<>();
        SoapObject response = null;
        int count = 5;
        while (count > 0) {
            SoapObject request = new SoapObject("http://svc.dispatch.example/", METHOD);
            for (Map.Entry<String, Object> entry : input.entrySet()) {
                request.addProperty(entry.getKey(),entry.getValue());
            }
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://mobile.dispatch.example:13440", 10000);
            androidHttpTransport.debug = true;
            count--;
            try {
                androidHttpTransport.call(ACTION, envelope);
                // The dumps are filled because debug is set on the transport.
                Timber.d("dump Request: %s", androidHttpTransport.requestDump);
                Timber.d("dump response: %s", androidHttpTransport.responseDump);
                response = (SoapObject) envelope.bodyIn;
            } catch (Exception e) {
                Timber.e(e, "GetEvaluationDemand");
            }

            if (response != null) {
                {
                    ret = new HashMap<>();
                    SoapObject soapRetObj = (SoapObject) response.getProperty("return");
                    ret.put("description", soapRetObj.getAttribute("description"));
                    // code is stored as the attribute object itself, while the check below
                    // compares its toString, so a non-"1" code returns only description and code.
                    ret.put("code", soapRetObj.getAttribute("code"));
                    if (!"1".equals(soapRetObj.getAttribute("code").toString())) {
                        return ret;
                    }

                    // Optional properties are copied only when present: Text, Cost and TimeOn
                    // under lower-camel keys, the rest under their own names.
                    if (response.hasProperty("Text")) {
                        ret.put("text", response.getProperty("Text"));
                    }

                    if (response.hasProperty("Cost")){
                        ret.put("cost", response.getProperty("Cost"));
                    }

                    if (response.hasProperty("TimeOn")){
                        ret.put("timeOn", response.getProperty("TimeOn"));
                    }

                    if (response.hasProperty("OrderId")){
                        ret.put("OrderId",response.getProperty("OrderId"));
                    }

                    if (response.hasProperty("OrderNumber")){
                        ret.put("OrderNumber",response.getProperty("OrderNumber"));
                    }

                    if (response.hasProperty("Addresses")){
                        // Addresses are parsed by ParseUtil from the whole response object, not
                        // from the Addresses property alone.
                        ret.put("Addresses",ParseUtil.parseAddressesXML(response));
                    }

                    // Ends the loop after the first received body.
                    count = 0;
                }
            }
        }

        return ret;
    }

    public Observable<HashMap<String, Object>> getEvaluationDemandData() {
        // Emits the single map built by getEvaluationDemand.
        return sessionAware(() -> Observable.just(getEvaluationDemand()));
    }
}
