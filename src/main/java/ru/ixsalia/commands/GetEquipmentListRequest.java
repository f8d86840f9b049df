/*
 * Fetches an equipment list over SOAP 1.1 and returns it as maps of id, name and price.
 * GetEquipment strips spaces from input keys and retries the call up to five times. When the
 * return code is "1" it reads the Equipments element, which may arrive either as one SoapObject
 * with child items or as a Vector of items; both paths build the same list, splitting each item's
 * Name_ attribute into a price and a name. The class also marks its results as cacheable per login
 * scope, with the TariffId value folded into the cache key.
 */
package ru.ixsalia.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;


import rx.Observable;

import timber.log.Timber;

public class GetEquipmentListRequest extends SessionAwareRequest {

    private static final String METHOD = "GetEquipmentList";
    private static final String ACTION = "http://svc.dispatch.example#GetEquipmentList";

    public GetEquipmentListRequest(HashMap<String, Object> input) {
        super(input);
    }

    @Override
    protected String getLoginScopeCacheKey() {
        // Appends the input's TariffId value to the inherited key, so for the same base key two
        // tariffs give two different keys; a missing TariffId appends the text "null".
        return super.getLoginScopeCacheKey() + input.get("TariffId");
    }

    @Override
    protected boolean isLoginScopeCacheable() {
        return true;
    }

    /**
     * Returns {description, code} for a non-"1" code, {description, code, equip} on success, or
     * {des="null", code="-1"} after five null bodies.
     */
    private HashMap<String, Object> GetEquipment() {
        HashMap<String, Object> ret = new HashMap<>();
        SoapObject response = null;
        int count = 5;
        while (count > 0) {
            SoapObject request = new SoapObject("http://svc.dispatch.example/", METHOD);
            for (Map.Entry<String, Object> entry : input.entrySet()) {
                // Spaces are removed from each key, so an input key "Tariff Id" is sent as
                // "TariffId".
                request.addProperty(entry.getKey().replace(" ", ""), entry.getValue());
            }
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://mobile.dispatch.example:13440", 10000);
            androidHttpTransport.debug = true;
            // Decremented before the call, which caps the loop at five attempts; count is zeroed
            // once any body arrives.
            count--;
            try {
                androidHttpTransport.call(ACTION, envelope);
                response = (SoapObject) envelope.bodyIn;

            } catch (Exception e) {
                // A failed call only logs, and response stays null for the else branch below.
                Timber.e(e, "GetEquipmentListRequest");
            }
            if (response != null) {
                try {
                    // A fresh map drops the "des" and "-1" markers from earlier failed attempts.
                    ret = new HashMap<>();
                    SoapObject soapRetObj = (SoapObject) response.getProperty("return");
                    ret.put("description", soapRetObj.getAttribute("description"));
                    String code = soapRetObj.getAttribute("code")
                            .toString();
                    ret.put("code", code);
                    if (!"1".equals(code)) {
                        return ret;
                    }

                    try {
                        // "Name_" may carry the price in brackets before the name: "[price]name"
                        if (!(response.getProperty("Equipments") instanceof Vector)) {
                            SoapObject equipment = (SoapObject) response.getProperty("Equipments");
                            List<Map<String, Object>> equipmentList = new ArrayList<>();
                            for (int i = 0; i < equipment.getPropertyCount(); i++) {
                                Map<String, Object> item = new HashMap<>();
                                SoapObject equipmentObject = (SoapObject) equipment.getProperty(i);
                                String id = equipmentObject.getAttribute("Id")
                                        .toString();
                                String name;
                                String price;
                                // Example: Name_ "[150.00]Filter" gives price "150.00" (between
                                // the first "[" and the first "]") and name "Filter" (after the
                                // first "]"); with no "[" the start index is -1+1=0, so "12]x"
                                // gives price "12" and name "x".
                                if (equipmentObject.getAttribute("Name_")
                                        .toString()
                                        .contains("]")) {
                                    name = equipmentObject.getAttribute("Name_")
                                            .toString()
                                            .substring(equipmentObject.getAttribute("Name_")
                                                    .toString()
                                                    .indexOf("]") + 1);
                                    price = equipmentObject.getAttribute("Name_")
                                            .toString()
                                            .substring(equipmentObject.getAttribute("Name_")
                                                    .toString()
                                                    .indexOf("[") + 1, equipmentObject.getAttribute("Name_")
                                                    .toString()
                                                    .indexOf("]"));
                                } else {
                                    // With no "]" the whole Name_ is the name and the price
                                    // defaults to "00.00".
                                    name = equipmentObject.getAttribute("Name_")
                                            .toString();
                                    price = "00.00";
                                }
                                item.put("id", id);
                                item.put("name", name);
                                item.put("price", price);
                                equipmentList.add(item);
                            }
                            ret.put("equip", equipmentList);
                        } else {
                            Vector<SoapObject> vector =
                                    (Vector<SoapObject>) response.getProperty("Equipments");
                            List<Map<String, Object>> equipmentList = new ArrayList<>();

                            for (int j = 0; j < vector.size(); j++) {
                                Map<String, Object> equipment = new HashMap<>();
                                SoapObject equipmentObject = vector.get(j);
                                String id = equipmentObject.getAttribute("Id")
                                        .toString();
                                String name;
                                String price;
                                // Same price and name split as in the single-object branch.
                                if (equipmentObject.getAttribute("Name_")
                                        .toString()
                                        .contains("]")) {
                                    name = equipmentObject.getAttribute("Name_")
                                            .toString()
                                            .substring(equipmentObject.getAttribute("Name_")
                                                    .toString()
                                                    .indexOf("]") + 1);
                                    price = equipmentObject.getAttribute("Name_")
                                            .toString()
                                            .substring(equipmentObject.getAttribute("Name_")
                                                    .toString()
                                                    .indexOf("[") + 1, equipmentObject.getAttribute("Name_")
                                                    .toString()
                                                    .indexOf("]"));
                                } else {
                                    name = equipmentObject.getAttribute("Name_")
                                            .toString();
                                    price = "00.00";
                                }
                                equipment.put("id", id);
                                equipment.put("name", name);
                                equipment.put("price", price);
                                equipmentList.add(equipment);
                            }
                            ret.put("equip", equipmentList);
                        }
                    } catch (Exception e) {
                        // Any failure in either branch, such as a "]" before the first "[" making
                        // substring throw, lands here, and "equip" then holds an id-to-Name map
                        // instead of a list.
                        Timber.e(e, "GetEquipmentListRequest parse");
                        // Fall back to an id -> name map read from the "return" vector
                        Vector<SoapObject> vector = (Vector<SoapObject>) response.getProperty("return");
                        Map<String, Object> map = new HashMap<>();
                        for (int i = 0; i < vector.size(); i++) {
                            SoapObject tarif = vector.get(i);
                            map.put(tarif.getAttribute("Id")
                                    .toString(), tarif.getAttribute("Name")
                                    .toString());
                        }
                        ret.put("equip", map);
                    }
                } catch (Exception e) {
                    // Failures here, including ones in the fallback, are only logged; ret keeps
                    // the description and code already stored, and the loop still ends.
                    Timber.e(e, "GetEquipmentListRequest parse");
                }
                count = 0;
            } else {
                ret.put("des", "null");
                ret.put("code", "-1");// error
            }
        }

        return ret;
    }

    /**
     * Emits GetEquipment's map once sessionAware calls the supplied function.
     */
    public Observable<HashMap<String, Object>> GetEquipmentListData() {
        return sessionAware(() -> Observable.just(GetEquipment()));
    }
}
