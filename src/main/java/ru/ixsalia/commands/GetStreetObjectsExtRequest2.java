/*
 * Fetches street and house objects from the dispatch SOAP service and turns them into
 * ClientAddress records. GetStreetObjectsExt copies every entry of the input map into the request,
 * posts it with up to five attempts, then reads the reply's Objects list, first as a SoapObject
 * and, if that throws, again as a Vector. GetStreetObjectsExtData hands that blocking call to the
 * base class's sessionAware wrapper and takes the list back out of the result map under
 * KEY_STREETS.
 */
package ru.ixsalia.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.ixsalia.structures.ClientAddress;

import rx.Observable;

import timber.log.Timber;

public class GetStreetObjectsExtRequest2 extends SessionAwareRequest {
    private static final String ACTION = "http://orders.dispatch.example#GetStreetObjectsExt";
    private static final String METHOD = "GetStreetObjectsExt";
    /**
     * Key under which GetStreetObjectsExt stores the ArrayList of ClientAddress and from which
     * GetStreetObjectsExtData reads it back.
     */
    public static final String KEY_STREETS = "streets";

    public GetStreetObjectsExtRequest2(HashMap<String, Object> input) {
        super(input);
    }

    public HashMap<String, Object> GetStreetObjectsExt() {
        HashMap<String, Object> output = new HashMap<>();
        SoapObject result = null;
        // Attempt budget, decremented before each call: with 5 the service is tried at most five
        // times, and after five calls with no usable reply the loop ends with an empty list under
        // KEY_STREETS.
        int retryCount = 5;
        ArrayList<ClientAddress> streets = new ArrayList<>();
        while (retryCount > 0) {
            // Each attempt starts from an empty list so entries never carry over from an earlier
            // attempt.
            streets.clear();
            SoapObject soapObject = new SoapObject("http://orders.dispatch.example/", METHOD);
            for (Map.Entry<String, Object> entry : input.entrySet()) {
                soapObject.addProperty(entry.getKey(), entry.getValue());
            }
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(soapObject);

            // Endpoint with a 10000 ms timeout; setting debug makes the transport keep request and
            // response dumps.
            HttpTransportSE ht = new HttpTransportSE("https://api.dispatch.example:13440", 10000);
            ht.debug = true;
            retryCount--;
            try {
                ht.call(ACTION, envelope);
                result = (SoapObject) envelope.bodyIn;
            } catch (Exception e) {
                Timber.e(e, "GetStreetObjectsExtRequest2");
            }

            // No reply (the call threw, or the body was not a SoapObject) means another attempt;
            // result can stay null here only because a non-null result always ends the loop below.
            if (result == null) {
                continue;
            }

            try {
                // The cast to SoapObject throws when the service sends the list as a Vector, and
                // that exception moves parsing to the Vector branch in the catch below.
                SoapObject Objects = (SoapObject) result.getProperty("Objects");
                if (Objects != null) {
                    for (int i = 0; i < Objects.getPropertyCount(); i++) {
                        SoapObject object = (SoapObject) Objects.getProperty(i);

                        ClientAddress address = new ClientAddress();

                        // Street name and house number are child elements read as properties,
                        // while the ids are XML attributes; each field is set only if present, so
                        // absent ones keep whatever ClientAddress starts with.
                        if (object.hasProperty("StreetName")) {
                            String value = object.getPropertyAsString("StreetName");
                            address.setStreetName(value);
                        }
                        if (object.hasAttribute("StreetObjId")) {
                            String value = object.getAttributeAsString("StreetObjId");
                            address.setStreetObjId(value);
                        }
                        if (object.hasProperty("HomeNum")) {
                            String value = object.getPropertyAsString("HomeNum");
                            address.setHomeNum(value);
                        }
                        if (object.hasAttribute("HomeObjId")) {
                            String value = object.getAttributeAsString("HomeObjId");
                            address.setHomeObjId(value);
                        }
                        // An InstitutionInfo is attached only when InstitutionId is present; an
                        // InstitutionName without an id is ignored.
                        if (object.hasAttribute("InstitutionId")) {
                            ClientAddress.InstitutionInfo info = new ClientAddress.InstitutionInfo();
                            String value = object.getAttributeAsString("InstitutionId");
                            info.setInstId(value);
                            if (object.hasAttribute("InstitutionName")) {
                                String name = object.getAttributeAsString("InstitutionName");
                                info.setInstName(name);
                            }
                            address.setInstitutionInfo(info);
                        }
                        streets.add(address);
                    }
                }
            } catch (Exception e) {
                // Second reading of the same reply: exceptions thrown in this branch are not
                // caught and leave the method.
                Timber.e(e, "GetStreetObjectsExtRequest2 parse");
                // Fall back to reading the list as a Vector
                Vector<SoapObject> Objects = (Vector<SoapObject>) result.getProperty("Objects");
                if (Objects != null) {
                    for (int i = 0; i < Objects.size(); i++) {
                        SoapObject object = (SoapObject) Objects.get(i);

                        ClientAddress address = new ClientAddress();

                        if (object.hasProperty("StreetName")) {
                            String value = object.getPropertyAsString("StreetName");
                            address.setStreetName(value);
                        }
                        if (object.hasAttribute("StreetObjId")) {
                            String value = object.getAttributeAsString("StreetObjId");
                            address.setStreetObjId(value);
                        }
                        if (object.hasProperty("HomeNum")) {
                            String value = object.getPropertyAsString("HomeNum");
                            address.setHomeNum(value);
                        }
                        if (object.hasAttribute("HomeObjId")) {
                            String value = object.getAttributeAsString("HomeObjId");
                            address.setHomeObjId(value);
                        }
                        if (object.hasAttribute("InstitutionId")) {
                            ClientAddress.InstitutionInfo info = new ClientAddress.InstitutionInfo();
                            String value = object.getAttributeAsString("InstitutionId");
                            info.setInstId(value);
                            if (object.hasAttribute("InstitutionName")) {
                                String name = object.getAttributeAsString("InstitutionName");
                                info.setInstName(name);
                            }
                            address.setInstitutionInfo(info);
                        }
                        streets.add(address);
                    }
                }
            }
            // Any reply, parsed or not, ends the loop; only a missing reply is retried.
            retryCount = 0;
        }
        output.put(KEY_STREETS, streets);
        return output;
    }

    public Observable<ArrayList<ClientAddress>> GetStreetObjectsExtData() {
        // The lambda delays the SOAP call until sessionAware invokes it, and the map step casts
        // the stored value back to the address list.
        return sessionAware(() -> Observable.just(GetStreetObjectsExt()))
                .map(map -> (ArrayList<ClientAddress>) map.get(KEY_STREETS));
    }
}
