/*
 * Fetches addresses near a point from the dispatch SOAP service and turns each returned entry into
 * a ClientAddress. GetNearAddressesData gives sessionAware a factory that runs GetNearAddresses.
 * GetNearAddresses copies every entry of the constructor's input map into a SOAP 1.1 request and
 * calls the service up to five times until a response body arrives. It then reads the return code
 * and, only when that code is "1", the Addresses list. After five failed calls the returned map is
 * empty.
 */
package ru.ixsalia.commands;

import com.google.android.gms.maps.model.LatLng;

import java.io.InterruptedIOException;
import java.util.HashMap;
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

public class GetNearAddressesRequest extends SessionAwareRequest {

    /**
     * METHOD names the request element; ACTION is passed to transport.call as the SOAPAction.
     */
    private static final String METHOD = "GetNearAddresses";
    private static final String ACTION = "http://orders.dispatch.example#GetNearAddresses";

    public GetNearAddressesRequest(HashMap<String, Object> input) {
        super(input);
    }

    /**
     * Blocks on the network. Returns "code" plus one ClientAddress per entry keyed "id:
     * <HomeObjId>", or only "code" when the service reports anything but "1".
     */
    private HashMap<String, Object> GetNearAddresses() {
        HashMap<String, Object> out = new HashMap<>();
        SoapObject response = null;
        // Decremented before each call, so there are at most five calls; it is forced to zero once
        // a response has been handled.
        int repeat = 5;

        // Up to five attempts; stops after the first response has been handled
        while(repeat > 0) {
            SoapObject request = new SoapObject("http://orders.dispatch.example/", METHOD);

            // Each input key becomes a child element of the request. The same map must hold "Lat"
            // and "Lon" for the HomeObjId "1" case below.
            for (Map.Entry<String, Object> entry : input.entrySet()) {
                request.addProperty(entry.getKey(), entry.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            // A new transport is built on every attempt, with a 10000 ms timeout.
            HttpTransportSE transport = new HttpTransportSE("https://api.dispatch.example:13440", 10000);
            // debug must be on, or requestDump and responseDump stay empty in the log lines below.
            transport.debug = true;
            repeat--;
            try {
                transport.call(ACTION, envelope);
                response = (SoapObject) envelope.bodyIn;
                Timber.d("dump Request: %s", transport.requestDump);
                Timber.d("dump response: %s", transport.responseDump);
            } catch (Exception e) {
                // Socket timeouts are InterruptedIOException subclasses, so they are logged at
                // verbose level and other failures at error level. Either way the loop tries
                // again.
                if (e instanceof InterruptedIOException) {
                    Timber.v(e, "GetNearAddressesRequest");
                } else {
                    Timber.e(e, "GetNearAddressesRequest");
                }
            }
            // response stays null after a failed call, which keeps the loop going. Once it is
            // non-null the loop ends even if parsing fails.
            if (response != null) {
                out = new HashMap<>();
                String code = ((SoapObject)response.getProperty("return")).getAttribute("code").toString();
                out.put("code", code);
                // Any code other than "1" returns at once with a map holding only the code, and no
                // retry is made.
                if (!"1".equals(code)) return out;

                try {
                    SoapObject result = (SoapObject)response.getProperty("Addresses");
                    if (result != null) {
                        for (int j = 0; j < result.getPropertyCount(); j++) {
                            SoapObject addr = (SoapObject)result.getProperty(j);
                            // A missing attribute or property becomes an empty string. An entry
                            // without HomeObjId is therefore stored under "id: ".
                            String HomeObjId = addr.hasAttribute("HomeObjId") ? addr.getAttribute("HomeObjId").toString() : "";
                            String StreetObjId = addr.hasAttribute("StreetObjId") ? addr.getAttribute("StreetObjId").toString() : "";
                            String StreetName = addr.hasProperty("StreetName") ? addr.getProperty("StreetName").toString() : "";
                            String HomeNum = addr.hasProperty("HomeNum") ? addr.getProperty("HomeNum").toString() : "";
                            String Distance = addr.hasAttribute("Distance") ? addr.getAttribute("Distance").toString() : "";
                            String InstitutionId = addr.hasAttribute("InstitutionId") ? addr.getAttribute("InstitutionId").toString() : "";
                            String InstitutionName = addr.hasAttribute("InstitutionName") ? addr.getAttribute("InstitutionName").toString() : "";
                            String TypeID = addr.hasProperty("TypeID") ? addr.getProperty("TypeID").toString() : "";
                            String TypeName = addr.hasProperty("TypeName") ? addr.getProperty("TypeName").toString() : "";
                            // When present, TypeInstitutionName overrides the TypeName property.
                            if (addr.hasAttribute("TypeInstitutionName"))
                                TypeName = addr.getAttribute("TypeInstitutionName").toString();
                            // lat and lng stay null unless their attribute exists. A non-numeric
                            // value throws and sends the whole parse to the fallback, and the
                            // entries already stored remain in out.
                            Double lat = null, lng = null;
                            if (addr.hasAttribute("Lat")) {
                                String latStr = addr.getAttributeAsString("Lat");
                                lat = Double.parseDouble(latStr);
                            }
                            if (addr.hasAttribute("Long")) {
                                String lngStr = addr.getAttributeAsString("Long");
                                lng = Double.parseDouble(lngStr);
                            }

                            ClientAddress data;
                            // A HomeObjId of "1" gets the request's own coordinates. For example,
                            // input Lat "55.75" and Lon "37.61" give LatLng(55.75, 37.61).
                            if ("1".equals(HomeObjId)) {
                                // This entry is placed at the requested coordinates
                                LatLng latLng = new LatLng(Double.parseDouble(input.get("Lat").toString()), Double.parseDouble(input.get("Lon").toString()));
                                data = new ClientAddress(StreetName, latLng);
                            } else {
                                data = new ClientAddress(HomeObjId, StreetObjId, StreetName, HomeNum, Distance);
                            }
                            data.setInstitutionInfo(new ClientAddress.InstitutionInfo(InstitutionId, InstitutionName, TypeID, TypeName));
                            // Coordinates from the entry are applied only when both Lat and Long
                            // were present.
                            if (lat != null && lng != null) {
                                data.setLatitude(lat);
                                data.setLongitude(lng);
                            }
                            // Entries that share a HomeObjId overwrite each other, so the last one
                            // wins.
                            out.put("id: "+HomeObjId, data);
                        }
                    }
                } catch (Exception e) {
                    // Reached by any exception in the parse above, for example when Addresses
                    // cannot be cast to SoapObject.
                    Timber.e(e, "GetNearAddressesRequest parse ");
                    // Fall back to reading the address list as a Vector
                    Vector<SoapObject> result = ParseUtil.vectorOrElse(response, "Addresses", null);
                    if (result != null) {
                        for (int j = 0; j < result.size(); j++) {
                            SoapObject addr = result.get(j);
                            String HomeObjId = addr.hasAttribute("HomeObjId") ? addr.getAttribute("HomeObjId").toString() : "";
                            String StreetObjId = addr.hasAttribute("StreetObjId") ? addr.getAttribute("StreetObjId").toString() : "";
                            String StreetName = addr.hasProperty("StreetName") ? addr.getProperty("StreetName").toString() : "";
                            String HomeNum = addr.hasProperty("HomeNum") ? addr.getProperty("HomeNum").toString() : "";
                            String Distance = addr.hasAttribute("Distance") ? addr.getAttribute("Distance").toString() : "";
                            String InstitutionId = addr.hasAttribute("InstitutionId") ? addr.getAttribute("InstitutionId").toString() : "";
                            String InstitutionName = addr.hasAttribute("InstitutionName") ? addr.getAttribute("InstitutionName").toString() : "";
                            String TypeID = addr.hasProperty("TypeID") ? addr.getProperty("TypeID").toString() : "";
                            String TypeName = addr.hasProperty("TypeName") ? addr.getProperty("TypeName").toString() : "";
                            if (addr.hasAttribute("TypeInstitutionName"))
                                TypeName = addr.getAttribute("TypeInstitutionName").toString();
                            Double lat = null, lng = null;
                            if (addr.hasAttribute("Lat")) {
                                String latStr = addr.getAttributeAsString("Lat");
                                lat = Double.parseDouble(latStr);
                            }
                            if (addr.hasAttribute("Long")) {
                                String lngStr = addr.getAttributeAsString("Long");
                                lng = Double.parseDouble(lngStr);
                            }

                            // Unlike the path above, every entry uses the five-field constructor,
                            // with no HomeObjId "1" case. An exception thrown here is not caught
                            // inside this method.
                            ClientAddress data = new ClientAddress(HomeObjId, StreetObjId, StreetName, HomeNum, Distance);
                            data.setInstitutionInfo(new ClientAddress.InstitutionInfo(InstitutionId, InstitutionName, TypeID, TypeName));
                            if (lat != null && lng != null) {
                                data.setLatitude(lat);
                                data.setLongitude(lng);
                            }
                            out.put("id: "+HomeObjId, data);
                        }
                    }
                }
                repeat = 0;
            }
        }
        return out;
    }

    /**
     * GetNearAddresses runs when sessionAware invokes the factory. Observable.just then emits the
     * finished map.
     */
    public Observable<HashMap<String, Object>> GetNearAddressesData() {
        return sessionAware(new Func0<Observable<HashMap<String, Object>>>() {
            @Override
            public Observable<HashMap<String, Object>> call() {
                return Observable.just(GetNearAddresses());
            }
        });
    }
}
