/*
 * Requests the institutions of a group from a SOAP service. It returns them as ClientAddress
 * objects, each carrying an InstitutionInfo, in a map keyed by "id: " plus the institution id,
 * next to a "code" entry. GetInstitutionByGroupIdData hands the work to the inherited
 * sessionAware. GetInstitutionByGroupId runs the exchange with up to five attempts and logs the
 * raw request and response of each call that returns. Every item attribute is optional: a missing
 * one becomes an empty string, except the type name, which falls back to the group-wide
 * InstGroupName.
 */
package ru.ixsalia.commands;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.ixsalia.structures.ClientAddress;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class GetInstitutionByGroupIdRequest extends SessionAwareRequest {

    private static final String ACTION = "http://orders.example#GetInstitutionsByGroupId";
    private static final String METHOD = "GetInstitutionsByGroupId";

    public GetInstitutionByGroupIdRequest(HashMap<String, Object> request) {
        super(request);
    }

    /**
     * The map is created once, before the loop. As a LinkedHashMap it keeps "code" first and
     * institutions in response order. If all five attempts throw, it comes back empty with no
     * "code".
     */
    private HashMap<String, Object> GetInstitutionByGroupId() {

        HashMap<String, Object> result = new LinkedHashMap<>();

        // Number of request attempts
        int count = 5;

        SoapObject soapResult = null;

        while (count > 0) {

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

                // The transport fills requestDump and responseDump because debug was set to true
                // above. They are logged only after a call that did not throw.
                Timber.d("dump Request: %s", transport.requestDump);
                Timber.d("dump response: %s", transport.responseDump);

                soapResult = (SoapObject) envelope.bodyIn;
            }
            catch (Exception e) {

                Timber.e(e, "GetInstitutionByGroupIdRequest");
            }

            if (soapResult != null) {

                SoapObject ret = (SoapObject) soapResult.getProperty("return");

                String code = ret.getAttribute("code").toString();

                result.put("code", code);

                // A code other than "1" returns the map holding only "code".
                if (!"1".equals(code)) {
                    return result;
                }

                // Successful
                try {

                    SoapObject institutions = (SoapObject) soapResult.getProperty("Institutions");

                    // Read once per response and used for any institution that lacks its own
                    // TypeName.
                    String instGroupName = soapResult.getPropertyAsString("InstGroupName");

                    for (int i = 0; i < institutions.getPropertyCount(); i++) {

                        SoapObject institution = (SoapObject) institutions.getProperty(i);

                        // Each field is read only when its attribute exists, so an absent
                        // attribute yields "" instead of an exception.
                        String id = institution.hasAttribute("InstID") ? institution.getAttribute("InstID").toString() : "";
                        String name = institution.hasAttribute("InstName") ? institution.getAttribute("InstName").toString() : "";

                        String typeId = institution.hasAttribute("TypeID") ? institution.getAttributeAsString("TypeID").toString() : "";
                        // Example: an item with TypeID "3" and no TypeName, in a response whose
                        // InstGroupName is "Schools", gets typeId "3" and typeName "Schools".
                        String typeName = institution.hasAttribute("TypeName") ? institution.getAttributeAsString("TypeName").toString() : instGroupName;

                        String idHome = institution.hasAttribute("HomeObjId") ? institution.getAttribute("HomeObjId").toString() : "";
                        String idStreet = institution.hasAttribute("StreetObjId") ? institution.getAttribute("StreetObjId").toString() : "";
                        String nameStreet = institution.hasAttribute("StreetName") ? institution.getAttributeAsString("StreetName").toString() : "";
                        String home = institution.hasAttribute("HomeNum") ? institution.getAttributeAsString("HomeNum").toString() : "";

                        // The address values are passed in the order home object id, street object
                        // id, street name, home number.
                        ClientAddress address = new ClientAddress(idHome, idStreet, nameStreet, home);

                        ClientAddress.InstitutionInfo instInfo = new ClientAddress.InstitutionInfo(id, name, typeId, typeName);

                        address.setInstitutionInfo(instInfo);

                        // Items with the same institution id get the same key, so the later item
                        // replaces the earlier one.
                        result.put("id: " + instInfo.getInstId(), address);
                    }
                } catch (Exception e) {

                    Timber.e(e, "GetInstitutionByGroupIdRequest parse");

                    // The list may also come back as a Vector
                    Vector<SoapObject> institutions = (Vector<SoapObject>) soapResult.getProperty("Institutions");

                    String instGroupName = soapResult.getPropertyAsString("InstGroupName");

                    for (int i = 0; i < institutions.size(); i++) {

                        SoapObject institution = institutions.get(i);

                        String id = institution.hasAttribute("InstID") ? institution.getAttribute("InstID").toString() : "";
                        String name = institution.hasAttribute("InstName") ? institution.getAttribute("InstName").toString() : "";

                        String typeId = institution.hasAttribute("TypeID") ? institution.getAttributeAsString("TypeID").toString() : "";
                        String typeName = institution.hasAttribute("TypeName") ? institution.getAttributeAsString("TypeName").toString() : instGroupName;

                        String idHome = institution.hasAttribute("HomeObjId") ? institution.getAttribute("HomeObjId").toString(): "";
                        String idStreet = institution.hasAttribute("StreetObjId") ? institution.getAttribute("StreetObjId").toString() : "";
                        String nameStreet = institution.hasAttribute("StreetName") ? institution.getAttributeAsString("StreetName").toString() : "";
                        String home = institution.hasAttribute("HomeNum") ? institution.getAttributeAsString("HomeNum").toString() : "";

                        ClientAddress address = new ClientAddress(idHome, idStreet, nameStreet, home);

                        ClientAddress.InstitutionInfo instInfo = new ClientAddress.InstitutionInfo(id, name, typeId, typeName);

                        address.setInstitutionInfo(instInfo);

                        result.put("id: " + instInfo.getInstId(), address);
                    }
                }

                // Ends the loop after the first response that was handled.
                count = 0;
            }
        }

        return result;
    }

    public Observable<HashMap<String, Object>> GetInstitutionByGroupIdData() {

        return sessionAware(new Func0<Observable<HashMap<String, Object>>>() {
            @Override
            public Observable<HashMap<String, Object>> call() {
                // Observable.just receives an already computed map, so the SOAP exchange runs when
                // this Func0 is called.
                return Observable.just(GetInstitutionByGroupId());
            }
        });
    }
}
