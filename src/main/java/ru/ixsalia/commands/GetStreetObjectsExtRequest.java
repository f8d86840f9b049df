/*
 * Looks up street objects over SOAP and returns them as an ordered map from object id to street
 * name. GetStreetObjectsExtData hands the blocking GetStreetObjectsExt to the base class's
 * sessionAware. GetStreetObjectsExt sends the input map and retries up to five times until a body
 * arrives. It stores "description" and "code", and when the code is "1" it reads the Objects list,
 * first as a SoapObject and, if that throws, as a Vector. Street entries share the map with the
 * description and code keys.
 */
package ru.ixsalia.commands;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class GetStreetObjectsExtRequest extends SessionAwareRequest {
    private static final String METHOD = "GetStreetObjectsExt";
    private static final String ACTION = "http://soap.dispatch.example#GetStreetObjectsExt";

    public GetStreetObjectsExtRequest(HashMap<String, Object> input) {
        super(input);
    }

    private HashMap<String, Object> GetStreetObjectsExt() {
        // If all five calls fail, this empty map is returned with no "code" key at all.
        HashMap<String, Object> objects = new HashMap<>();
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
                response = (SoapObject) envelope.bodyIn;
                Timber.d("dump Request: %s" , androidHttpTransport.requestDump);
                Timber.d("dump response: %s" , androidHttpTransport.responseDump);
            } catch (Exception e) {
                Timber.e(e, "GetStreetObjectsExtRequest");
            }
            if (response != null) {
                // LinkedHashMap keeps insertion order: description, code, then streets in server
                // order. Callers reading streets have to skip those first two keys.
                objects = new LinkedHashMap<>();
                SoapObject operation = (SoapObject) response.getProperty("return");
                // Проверка на наличие ошибки сервиса.
                objects.put("description", operation.getAttribute("description"));
                String code = operation.getAttribute("code").toString();
                objects.put("code", code);
                if (!"1".equals(code)) {
                    return objects;
                }

                try {
                    SoapObject streetObjects = (SoapObject) response.getProperty("Objects");
                    // With no Objects value the loop is skipped, and the map holds only
                    // description and code.
                    if (streetObjects != null) {
                        for (int i = 0; i < streetObjects.getPropertyCount(); i++) {
                            SoapObject street = (SoapObject) streetObjects.getProperty(i);

                            // The key is the StreetObjId attribute and the value is the text of
                            // the StreetName child property. A repeated id keeps the last name but
                            // stays at its first position in the order.
                            objects.put(street.getAttribute("StreetObjId").toString(), street.getProperty("StreetName").toString());

                        }
                    }
                } catch (Exception e) {
                    Timber.e(e, "GetStreetObjectsExtRequest parse");
                    // Fallback for an Objects value that is not a single SoapObject. Entries
                    // stored before the first pass threw are overwritten in place. An exception
                    // from this cast is not caught here.
                    Vector<Object> streetObjects = (Vector<Object>) response.getProperty("Objects");
                    if (streetObjects != null) {
                        for (int i = 0; i < streetObjects.size(); i++) {
                            SoapObject street = (SoapObject) streetObjects.get(i);

                            objects.put(street.getAttribute("StreetObjId").toString(), street.getProperty("StreetName").toString());

                        }
                    }
                }

                // Ends the loop after the first body, because r-- then leaves -1.
                r = 0;
            }
        }
        return objects;
    }

    public Observable<HashMap<String, Object>> GetStreetObjectsExtData() {
        // The anonymous Func0 defers the SOAP call until sessionAware invokes it.
        return sessionAware(new Func0<Observable<HashMap<String, Object>>>() {
            @Override
            public Observable<HashMap<String, Object>> call() {
                return Observable.just(GetStreetObjectsExt());
            }
        });
    }

}
