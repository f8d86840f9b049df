/*
 * Sends a ClientQuery SOAP 1.1 call built from the input map and flattens the reply into a
 * string-keyed result map. getClientQueryData wraps the blocking getClientQuery in an Observable
 * through the inherited sessionAware helper, so the network work runs only when that helper calls
 * the supplied function. getClientQuery retries the transport call up to five times and stops at
 * the first non-null body. It copies the status code and description from the return element and,
 * only when the code is "1", copies each optional client and card field that is present and
 * non-null as a string.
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

public class GetClientQueryRequest extends SessionAwareRequest {

    private static final String METHOD = "ClientQuery";
    private static final String ACTION = "http://svc.dispatch.example#ClientQuery";

    public GetClientQueryRequest(HashMap<String, Object> input) {
        super(input);
    }

    /**
     * Returns "code" "1" plus client fields on success, the server's own code with "description"
     * when it is not "1", or "-1" when parsing failed or no body arrived after five tries.
     */
    private HashMap<String, Object> getClientQuery() {
        HashMap<String, Object> ret = new HashMap<>();
        SoapObject response = null;
        // count is decremented before each call, so the loop runs at most five times (5, 4, 3, 2,
        // 1), and it is set to 0 to stop once a body arrives.
        int count = 5;
        while (count > 0){
            // Request, envelope and transport are rebuilt on every attempt, and each input entry
            // becomes a SOAP property with the same name and value.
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
                response = (SoapObject) envelope.bodyIn;

            } catch (Exception e) {
                Timber.e(e, "GetClientHistoryRequest");
            }
            if (response != null) {
                try {
                    // Replacing ret drops the "des" and "-1" markers left by earlier failed
                    // attempts.
                    ret = new HashMap<>();
                    SoapObject soapRetObj = (SoapObject) response.getProperty("return");
                    ret.put("description", soapRetObj.getAttribute("description"));
                    String code = soapRetObj.getAttribute("code").toString();
                    ret.put("code", code);
                    // A non-"1" code returns at once with only description and code; for example,
                    // "4" yields {description, code="4"} and no client fields.
                    if (!"1".equals(code)) {
                        return ret;
                    }
                    // Absent or null fields become missing keys, never null values.
                    if (response.hasProperty("OutDiscountCardId")){
                        if (response.getProperty("OutDiscountCardId") != null)
                        ret.put("OutDiscountCardId",response.getProperty("OutDiscountCardId").toString());
                    }
                    if (response.hasProperty("OutCardTypeId")){
                        if (response.getProperty("OutCardTypeId") != null)
                            ret.put("OutCardTypeId",response.getProperty("OutCardTypeId").toString());
                    }
                    if (response.hasProperty("OutClientPhone")){
                        if (response.getProperty("OutClientPhone") != null)
                            ret.put("OutClientPhone",response.getProperty("OutClientPhone").toString());
                    }
                    if (response.hasProperty("OutCardNumber")){
                        if (response.getProperty("OutCardNumber") != null)
                            ret.put("OutCardNumber",response.getProperty("OutCardNumber").toString());
                    }
                    if (response.hasProperty("OutClientName")){
                        if (response.getProperty("OutClientName") != null)
                            ret.put("OutClientName",response.getProperty("OutClientName").toString());
                    }
                    if (response.hasProperty("OutCardTypeStr")){
                        if (response.getProperty("OutCardTypeStr") != null)
                            ret.put("OutCardTypeStr",response.getProperty("OutCardTypeStr").toString());
                    }
                    if (response.hasProperty("Balls")){
                        if (response.getProperty("Balls") != null)
                            ret.put("Balls",response.getProperty("Balls").toString());
                    }
                    if (response.hasProperty("EMail")){
                        if (response.getProperty("EMail") != null)
                            ret.put("EMail",response.getProperty("EMail").toString());
                    }
                    if (response.hasProperty("IsOrgClient")){
                        if (response.getProperty("IsOrgClient") != null)
                            ret.put("IsOrgClient",response.getProperty("IsOrgClient").toString());
                    }
                    if (response.hasProperty("IsOrg")){
                        if (response.getProperty("IsOrg") != null)
                            ret.put("IsOrg",response.getProperty("IsOrg").toString());
                    }
                    if (response.hasProperty("IsAgent")){
                        if (response.getProperty("IsAgent") != null)
                            ret.put("IsAgent",response.getProperty("IsAgent").toString());
                    }

                    if (soapRetObj.getAttribute("code").toString().equals("1")) {
                        ret.put("code", "1");// ok
                    } else if (soapRetObj.getAttribute("code").toString().equals("4")) {
                        ret.put("code", "4");
                    } else {
                        ret.put("code", "-1");// error
                    }
                } catch (Exception e) {
                    // A parse failure such as a missing return element or code attribute sets "-1"
                    // but keeps keys already copied, and the loop still ends because count is
                    // zeroed below.
                    Timber.e(e,"GetClientHistoryRequest parse");
                    ret.put("code", "-1");// error
                }
                count = 0;
            } else {
                // After five null bodies the result is {des="null", code="-1"}.
                ret.put("des", "null");
                ret.put("code", "-1");// error
            }
        }

        return ret;
    }

    public Observable<HashMap<String, Object>> getClientQueryData() {
        return sessionAware(new Func0<Observable<HashMap<String, Object>>>() {
            @Override
            public Observable<HashMap<String, Object>> call() {
                return Observable.just(getClientQuery());
            }
        });
    }
}
