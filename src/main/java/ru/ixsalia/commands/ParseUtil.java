/*
 * Helpers that read lists out of ksoap2 reply objects. vectorOrElse guards against a list arriving
 * in another shape. parseAddressesXML turns each child of an Addresses element into a
 * ClientAddress, choosing between a coordinate-based form and an id-based form.
 */
package ru.ixsalia.commands;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

import ru.ixsalia.structures.ClientAddress;

public class ParseUtil {
    /**
     * The reply's named list when it came as a Vector; otherwise (missing, or of another shape)
     * the given fallback.
     */
    @SuppressWarnings("unchecked")
    public static <T> Vector<T> vectorOrElse(SoapObject reply, String name, Vector<T> otherwise) {
        Object list = reply.getPropertySafely(name);
        return list instanceof Vector ? (Vector<T>) list : otherwise;
    }

    public static List<ClientAddress> parseAddressesXML(SoapObject result) {
        List<ClientAddress> addresses = new ArrayList<>();
        SoapObject Addresses = (SoapObject) result.getPropertySafely("Addresses");
        if (Addresses != null) {
            for (int i = 0; i < Addresses.getPropertyCount(); i++) {
                SoapObject address = (SoapObject) Addresses.getProperty(i);
                // Absent text fields become empty strings, so the constructors below never receive
                // null for them.
                String HomeObjId = address.hasAttribute("HomeObjId") ? address.getAttribute("HomeObjId").toString() : "";
                String StreetObjId = address.hasAttribute("StreetObjId") ? address.getAttribute("StreetObjId").toString() : "";
                String StreetName = address.hasProperty("StreetName") ? address.getProperty("StreetName").toString() : "";
                String HomeNum = address.hasProperty("HomeNum") ? address.getProperty("HomeNum").toString() : "";
                String Distance = address.hasAttribute("Distance") ? address.getAttribute("Distance").toString() : "";

                String InstitutionId = address.hasAttribute("InstitutionId") ? address.getAttribute("InstitutionId").toString() : "";
                String InstitutionName = address.hasAttribute("InstitutionName") ? address.getAttribute("InstitutionName").toString() : "";

                String typeID = address.hasProperty("TypeID") ? address.getProperty("TypeID").toString() : "";
                String typeName = address.hasProperty("TypeName") ? address.getProperty("TypeName").toString() : "";
                // When the TypeInstitutionName attribute is present, it overrides the TypeName
                // property.
                if (address.hasAttribute("TypeInstitutionName")) {
                    typeName = address.getAttribute("TypeInstitutionName").toString();
                }
                // Absent coordinates stay null; a present but non-numeric one makes parseDouble
                // throw, which is not caught here and ends the whole parse.
                Double Lat = address.hasAttribute("Lat") ? Double.parseDouble(address.getAttributeAsString("Lat")) : null;
                Double Long = address.hasAttribute("Long") ? Double.parseDouble(address.getAttributeAsString("Long")) : null;
                ClientAddress adr;
                // The coordinate form needs both coordinates and a HomeObjId that is empty or "1".
                // For example, HomeObjId "1" with Lat 55.7 and Long 37.6 gives a LatLng address
                // named by StreetName, while the same entry without Long takes the id-based form
                // with HomeObjId "1".
                if ((TextUtils.isEmpty(HomeObjId) || "1".equals(HomeObjId)) && Lat != null && Long != null) {
                    adr = new ClientAddress(StreetName, new LatLng(Lat, Long));
                } else {
                    adr = new ClientAddress(HomeObjId, StreetObjId, StreetName, HomeNum, Distance);
                }
                // Institution info is attached to every address, even when all four of its values
                // are empty strings.
                adr.setInstitutionInfo(new ClientAddress.InstitutionInfo(InstitutionId, InstitutionName, typeID, typeName));
                // Entries for which isBlank reports true are dropped, so the list can be shorter
                // than the number of Addresses children.
                if (!adr.isBlank()) {
                    addresses.add(adr);
                }
            }
        }
        return addresses;
    }
}
