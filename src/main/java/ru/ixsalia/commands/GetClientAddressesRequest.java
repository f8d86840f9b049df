/*
 * Fetches a client's start and end addresses over SOAP and returns them as ClientAddress objects
 * in one map that also holds the reply's "code". Each address is keyed by its institution id or
 * its home object id. GetClientAddresses makes the blocking call with up to five attempts, then
 * parses the StartAddresses and EndAddresses lists. Each list is read first as a SoapObject and,
 * if that throws, read again as a Vector through ParseUtil.vectorOrElse. GetClientAddressesData
 * defers this work into an Observable via sessionAware.
 */
package ru.ixsalia.commands;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.structures.ClientAddress.InstitutionInfo;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class GetClientAddressesRequest extends SessionAwareRequest {
    private final static String METHOD = "GetClientAddresses";
    private final static String ACTION = "http://orders.dispatch.example#GetClientAddresses";

    public GetClientAddressesRequest(HashMap<String, Object> requestData) {
        super(requestData);
    }

    /**
     * The map is only filled once a body arrives, so if all five attempts fail it is returned
     * empty. Unlike GetAuthorisation, no "-1" code is written here.
     */
    private HashMap<String, Object> GetClientAddresses() {
        HashMap<String, Object> responseMap = new HashMap<>();
        SoapObject response = null;
        int requestCounter = 5;
        // Up to five attempts; stops once a response body has been received
        while (requestCounter > 0) {
            SoapObject request = new SoapObject("http://orders.dispatch.example/", METHOD);
            // The request is rebuilt from the inherited input map on every attempt, one property
            // per entry.
            for (Map.Entry<String, Object> param : input.entrySet()) {
                request.addProperty(param.getKey(), param.getValue());
            }
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
                // Each attempt waits at most 10 000 ms.
                HttpTransportSE androidHttpTransport = new HttpTransportSE("https://api.dispatch.example:13440", 10 * 1000);
                androidHttpTransport.debug = true;

                // Decrementing before the call makes a call that throws count as an attempt.
                requestCounter--;
                try {
                    androidHttpTransport.call(ACTION, envelope);
                    response = (SoapObject) envelope.bodyIn;
                } catch (Exception e) {
                    Timber.e(e, "GetClientAddressesRequest");
                }
                if (response != null) {
                    // A fresh map for the received body. Address entries share it with the "code"
                    // key.
                    responseMap = new HashMap<>();
                    // A missing "return" element or code attribute throws here, outside any try,
                    // and the exception leaves the method.
                    SoapObject head = (SoapObject) response.getProperty("return");
                    String status = head.getAttribute("code").toString();
                    responseMap.put("code", status);
                    // Addresses are parsed only when the code is "1"; any other code leaves just
                    // "code" in the map.
                    if ("1".equals(status)) {
                        try {
                            // If reading or casting this list throws, the catch below reads it
                            // again as a Vector. Entries already put before the throw stay in the
                            // map.
                            SoapObject addresses = (SoapObject) response.getPropertySafely("StartAddresses");
                            if (addresses != null) {
                                // Each child property is one address element. The same mapping is
                                // used for both lists and both parsing passes.
                                for (int i = 0; i < addresses.getPropertyCount(); i++) {
                                    SoapObject address = (SoapObject) addresses.getProperty(i);
                                    // Missing ids, street name, house number or distance fall back
                                    // to "". Two addresses with no HomeObjId and no institution
                                    // data therefore share the key "", and the later one wins.
                                    String homeObjId = address.hasAttribute("HomeObjId") ? address.getAttribute("HomeObjId").toString() : "";
                                    String streetObjId = address.hasAttribute("StreetObjId") ? address.getAttribute("StreetObjId").toString() : "";
                                    String strName = address.hasProperty("StreetName") ? address.getProperty("StreetName").toString() : "";
                                    String homeNum = address.hasProperty("HomeNum") ? address.getProperty("HomeNum").toString() : "";
                                    String distance = address.hasAttribute("Distance") ? address.getAttribute("Distance").toString() : "";
                                    Double lat = null;
                                    Double lon = null;
                                    // Coordinates are parsed from text. A value that
                                    // Double.parseDouble rejects throws NumberFormatException and
                                    // sends control to the fallback.
                                    if (address.hasAttribute("Lat")) {
                                        lat = Double.parseDouble(address.getAttributeAsString("Lat"));
                                    }
                                    if (address.hasAttribute("Long")) {
                                        lon = Double.parseDouble(address.getAttributeAsString("Long"));
                                    }
                                    ClientAddress clientAddress = new ClientAddress(homeObjId, streetObjId, strName, homeNum, distance);
                                    // Coordinates are set only when both Lat and Long were
                                    // present, so an address with just one of them keeps neither.
                                    if (lat != null && lon != null) {
                                        clientAddress.setLatitude(lat);
                                        clientAddress.setLongitude(lon);
                                    }
                                    // An address is keyed by InstitutionId only when both
                                    // institution attributes are present; otherwise it is keyed by
                                    // HomeObjId.
                                    if(address.hasAttribute("InstitutionName") && address.hasAttribute("InstitutionId")){
                                        String instId = address.getAttribute("InstitutionId").toString();
                                        String instName = address.getAttribute("InstitutionName").toString();

                                        InstitutionInfo institutionInfo = new InstitutionInfo(instId,instName);
                                        clientAddress.setInstitutionInfo(institutionInfo);
                                        // One map holds both lists. An end address with the same
                                        // key as a start address replaces it; for example,
                                        // HomeObjId "42" in both lists leaves only the end entry.
                                        responseMap.put(clientAddress.getInstitutionInfo().getInstId(),clientAddress);
                                    } else {
                                        responseMap.put(clientAddress.getHomeObjId(), clientAddress);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Logs the error, then reads StartAddresses again through
                            // ParseUtil.vectorOrElse. The null default is checked before the loop,
                            // so the loop is skipped when no Vector comes back.
                            Timber.e(e, "GetClientAddressesRequest parse");
                            // Fallback: read the list as a Vector
                            Vector<SoapObject> addresses = ParseUtil.vectorOrElse(response, "StartAddresses", null);
                            if (addresses != null) {
                                // Uses the same field mapping and keying as the SoapObject pass.
                                // An exception thrown in this fallback is not caught and leaves
                                // the method.
                                for (int i = 0; i < addresses.size(); i++) {
                                    SoapObject address = addresses.get(i);
                                    String homeObjId = address.hasAttribute("HomeObjId") ? address.getAttribute("HomeObjId").toString() : "";
                                    String streetObjId = address.hasAttribute("StreetObjId") ? address.getAttribute("StreetObjId").toString() : "";
                                    String strName = address.hasProperty("StreetName") ? address.getProperty("StreetName").toString() : "";
                                    String homeNum = address.hasProperty("HomeNum") ? address.getProperty("HomeNum").toString() : "";
                                    String distance = address.hasAttribute("Distance") ? address.getAttribute("Distance").toString() : "";
                                    Double lat = null;
                                    Double lon = null;
                                    // Parsing is the same as in the first pass, but here a
                                    // rejected number is not caught.
                                    if (address.hasAttribute("Lat")) {
                                        lat = Double.parseDouble(address.getAttributeAsString("Lat"));
                                    }
                                    if (address.hasAttribute("Long")) {
                                        lon = Double.parseDouble(address.getAttributeAsString("Long"));
                                    }
                                    ClientAddress clientAddress = new ClientAddress(homeObjId, streetObjId, strName, homeNum, distance);
                                    if (lat != null && lon != null) {
                                        clientAddress.setLatitude(lat);
                                        clientAddress.setLongitude(lon);
                                    }
                                    // Same keying rule as the first pass: InstitutionId when both
                                    // institution attributes exist, else HomeObjId.
                                    if(address.hasAttribute("InstitutionName") && address.hasAttribute("InstitutionId")){
                                        String instId = address.getAttribute("InstitutionId").toString();
                                        String instName = address.getAttribute("InstitutionName").toString();

                                        InstitutionInfo institutionInfo = new InstitutionInfo(instId,instName);
                                        clientAddress.setInstitutionInfo(institutionInfo);
                                        responseMap.put(clientAddress.getInstitutionInfo().getInstId(), clientAddress);
                                    } else {
                                        responseMap.put(clientAddress.getHomeObjId(), clientAddress);
                                    }
                                }
                            }
                        }
                        // EndAddresses is read in its own try, so a failure in the start list does
                        // not stop the end list from being parsed.
                        try {
                            // Uses the same two-pass approach as StartAddresses: a SoapObject
                            // first, then a Vector on any exception.
                            SoapObject addresses = (SoapObject) response.getPropertySafely("EndAddresses");
                            if (addresses != null) {

                                for (int i = 0; i < addresses.getPropertyCount(); i++) {
                                    SoapObject address = (SoapObject) addresses.getProperty(i);
                                    String homeObjId = address.hasAttribute("HomeObjId") ? address.getAttribute("HomeObjId").toString() : "";
                                    String streetObjId = address.hasAttribute("StreetObjId") ? address.getAttribute("StreetObjId").toString() : "";
                                    String strName = address.hasProperty("StreetName") ? address.getProperty("StreetName").toString() : "";
                                    String homeNum = address.hasProperty("HomeNum") ? address.getProperty("HomeNum").toString() : "";
                                    String distance = address.hasAttribute("Distance") ? address.getAttribute("Distance").toString() : "";
                                    Double lat = null;
                                    Double lon = null;
                                    if (address.hasAttribute("Lat")) {
                                        lat = Double.parseDouble(address.getAttributeAsString("Lat"));
                                    }
                                    if (address.hasAttribute("Long")) {
                                        lon = Double.parseDouble(address.getAttributeAsString("Long"));
                                    }
                                    // The constructor takes, in order: home id, street id, street
                                    // name, house number and distance, all as strings.
                                    ClientAddress clientAddress = new ClientAddress(homeObjId, streetObjId, strName, homeNum, distance);
                                    if (lat != null && lon != null) {
                                        clientAddress.setLatitude(lat);
                                        clientAddress.setLongitude(lon);
                                    }
                                    if(address.hasAttribute("InstitutionName") && address.hasAttribute("InstitutionId")){
                                        String instId = address.getAttribute("InstitutionId").toString();
                                        String instName = address.getAttribute("InstitutionName").toString();

                                        InstitutionInfo institutionInfo = new InstitutionInfo(instId,instName);
                                        clientAddress.setInstitutionInfo(institutionInfo);
                                        // An entry put here can overwrite a start-list entry with
                                        // the same key.
                                        responseMap.put(clientAddress.getInstitutionInfo().getInstId(), clientAddress);
                                    } else {
                                        responseMap.put(clientAddress.getHomeObjId(), clientAddress);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Logs the error and reads EndAddresses again as a Vector. Entries
                            // that the failed pass had already put remain and may be put again.
                            Timber.e(e, "GetClientAddressesRequest parse");
                            // Fallback: read the list as a Vector
                            Vector<SoapObject> addresses = ParseUtil.vectorOrElse(response, "EndAddresses", null);
                            if (addresses != null) {
                                // Fallback loop for the end list. Any exception here is uncaught
                                // and ends the method.
                                for (int i = 0; i < addresses.size(); i++) {
                                    SoapObject address = addresses.get(i);
                                    String homeObjId = address.hasAttribute("HomeObjId") ? address.getAttribute("HomeObjId").toString() : "";
                                    String streetObjId = address.hasAttribute("StreetObjId") ? address.getAttribute("StreetObjId").toString() : "";
                                    String strName = address.hasProperty("StreetName") ? address.getProperty("StreetName").toString() : "";
                                    String homeNum = address.hasProperty("HomeNum") ? address.getProperty("HomeNum").toString() : "";
                                    String distance = address.hasAttribute("Distance") ? address.getAttribute("Distance").toString() : "";
                                    Double lat = null;
                                    Double lon = null;
                                    if (address.hasAttribute("Lat")) {
                                        lat = Double.parseDouble(address.getAttributeAsString("Lat"));
                                    }
                                    if (address.hasAttribute("Long")) {
                                        lon = Double.parseDouble(address.getAttributeAsString("Long"));
                                    }
                                    ClientAddress clientAddress = new ClientAddress(homeObjId, streetObjId, strName, homeNum, distance);
                                    if (lat != null && lon != null) {
                                        clientAddress.setLatitude(lat);
                                        clientAddress.setLongitude(lon);
                                    }
                                    if(address.hasAttribute("InstitutionName") && address.hasAttribute("InstitutionId")){
                                        String instId = address.getAttribute("InstitutionId").toString();
                                        String instName = address.getAttribute("InstitutionName").toString();

                                        InstitutionInfo institutionInfo = new InstitutionInfo(instId,instName);
                                        clientAddress.setInstitutionInfo(institutionInfo);
                                        responseMap.put(clientAddress.getInstitutionInfo().getInstId(), clientAddress);
                                    } else {
                                        // Keyed by HomeObjId, which is "" when the attribute is
                                        // absent.
                                        responseMap.put(clientAddress.getHomeObjId(), clientAddress);
                                    }
                                }
                            }
                        }
                    }
                    // Any received body ends the loop, so a code other than "1" or a bad parse is
                    // not retried.
                    requestCounter = 0;
                }
        }

        return responseMap;
    }

    public Observable<HashMap<String, Object>> GetClientAddressesData() {
        return sessionAware(new Func0<Observable<HashMap<String, Object>>>() {
            @Override
            public Observable<HashMap<String, Object>> call() {
                // The blocking call runs when sessionAware invokes this factory, not when
                // GetClientAddressesData is called.
                return Observable.just(GetClientAddresses());
            }
        });
    }

}
