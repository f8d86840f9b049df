/*
 * Fetches home objects from the same SOAP method as GetHomeObjectsRequest. It also collects the
 * home names, in response order, into a list under the "homes" key, and GetHomeObjectsData emits
 * that list on its own. Unlike GetHomeObjectsRequest, the code is never checked: "description" and
 * "code" are stored and ObjectsList is read whatever the code is.
 */
package ru.ixsalia.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import rx.Observable;

import timber.log.Timber;

public class GetHomeObjectsRequest2 extends SessionAwareRequest {

    private static final String ACTION = "http://orders.example#GetHomeObjects";
    private static final String METHOD = "GetHomeObjects";

    public GetHomeObjectsRequest2(HashMap<String, Object> request) {
        super(request);
    }

    /**
     * Makes up to five attempts, ending on the first non-null response. The "homes" entry is added
     * after the loop, so even when every attempt fails the map holds "homes" mapped to an empty
     * list.
     */
    public HashMap<String, Object> GetHomeObjects() {

        HashMap<String, Object> result = new HashMap<>();
        ArrayList<String> resultList = new ArrayList<>();

        // Number of request attempts
        int count = 5;

        SoapObject soapResult = null;

        while (count > 0) {

            // Each attempt starts with an empty name list.
            resultList.clear();

            SoapObject request = new SoapObject("http://orders.example/", METHOD);

            for (Map.Entry<String, Object> entry: input.entrySet()) {
                request.addProperty(entry.getKey(), entry.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            envelope.setOutputSoapObject(request);

            HttpTransportSE transport = new HttpTransportSE("https://api.orders.example:13440", 10000);

            transport.debug = true;

            --count;

            try {

                transport.call(ACTION, envelope);

                soapResult = (SoapObject) envelope.bodyIn;
            }
            catch (Exception e) {

                Timber.e(e, "GetHomeObjectsRequest2");
            }

            if (soapResult != null) {

                result = new LinkedHashMap<>();

                SoapObject ret = (SoapObject) soapResult.getProperty("return");

                // The description is stored as the raw attribute object, not converted with
                // toString as the code is.
                result.put("description", ret.getAttribute("description"));

                result.put("code", ret.getAttribute("code").toString());

                try {

                    SoapObject objects = (SoapObject) soapResult.getProperty("ObjectsList");

                    for (int i = 0; i < objects.getPropertyCount(); i++) {

                        SoapObject homeObject = (SoapObject) objects.getProperty(i);

                        result.put(homeObject.getAttribute("Id").toString(), homeObject.getAttribute("Name").toString());

                        // Besides the Id to Name entry in the map, the name alone is appended to
                        // the list that becomes "homes".
                        resultList.add(homeObject.getAttributeAsString("Name"));
                    }
                } catch (Exception e) {

                    // Reached when ObjectsList is not a single SoapObject, is missing or has a bad
                    // item. Only a Vector is read again.
                    Timber.e(e, "GetHomeObjectsRequest2 parse");

                    // The list may also come back as a Vector
                    Vector<SoapObject> objects = ParseUtil.vectorOrElse(soapResult, "ObjectsList", new Vector<>());

                    for (int i = 0; i < objects.size(); i++) {

                        SoapObject homeObject = objects.get(i);

                        result.put(homeObject.getAttribute("Id").toString(), homeObject.getAttribute("Name").toString());

                        resultList.add(homeObject.getAttributeAsString("Name"));
                    }
                }

                // Ends the loop after the first response that was handled.
                count = 0;
            }
        }

        result.put("homes", resultList);

        return result;
    }

    public Observable<ArrayList<String>> GetHomeObjectsData() {

        // Runs GetHomeObjects inside sessionAware and maps the result to the "homes" list,
        // dropping code, description and the Id entries. The unchecked cast holds because "homes"
        // is written last and always with the ArrayList.
        return sessionAware(() -> Observable.just(GetHomeObjects())).map(result -> (ArrayList<String>) result.get("homes"));
    }
}
