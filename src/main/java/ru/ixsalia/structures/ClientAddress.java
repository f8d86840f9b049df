/*
 * Serializable address that is either a house on a street, given by object ids, or a free map
 * point marked by POINT_OBJECT_ID and coordinates. It also carries optional institution info, a
 * favorite flag and a distance. compareTo orders by that distance, so lists of addresses can be
 * sorted nearest first.
 */
package ru.ixsalia.structures;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import ru.ixsalia.R;

public class ClientAddress implements Serializable, Comparable<ClientAddress> {

    /**
     * Marks a free point; isPoint also needs both coordinates to be set.
     */
    public static final String POINT_OBJECT_ID = "1";

    /**
     * String fields default to empty, so getters return non-null values unless a setter or
     * constructor passes null.
     */
    private String HomeObjId = "";
    private String StreetObjId = "";
    private String StreetName = "";
    public String HomeNum = "";
    /**
     * Sort key for compareTo; the five-argument constructor parses it from text, and every other
     * constructor leaves it at 0.0.
     */
    public double Distance = 0.0;
    /**
     * The two street constructors set this to "t" when homeNum is null or empty; otherwise it
     * stays empty.
     */
    public String type = "";
    public int image = R.drawable.buildingsicon;
    // координаты для точки на карте
    private Double latitude;
    /**
     * Boxed so that null can mean no coordinates; only the point constructor or the setters fill
     * these.
     */
    private Double longitude;

    private boolean isFavorite = false;
    /**
     * Describes an institution linked to the address; getLabel builds its display text.
     */
    public static class InstitutionInfo implements Serializable {
        private String InstId = "";
        private String InstName = "";
        private String TypeId = "";
        private String TypeName = "";

        public InstitutionInfo() {}
        public InstitutionInfo(String InstId, String InstName){
            this.InstId = InstId;
            this.InstName = InstName;
        }

        public InstitutionInfo(String InstId, String InstName, String TypeId, String TypeName) {
            this.InstId = InstId;
            this.InstName = InstName;
            this.TypeId = TypeId;
            this.TypeName = TypeName;
        }

        public String getInstId() {
            return InstId;
        }

        public void setInstId(String instId) {
            this.InstId = instId;
        }

        public String getInstName() {
            return InstName;
        }

        public void setInstName(String instName) {
            this.InstName = instName;
        }

        public String getTypeId() {
            return TypeId;
        }

        public void setTypeId(String typeId) {
            this.TypeId = typeId;
        }

        public String getTypeName() {
            return TypeName;
        }

        public void setTypeName(String typeName) {
            this.TypeName = typeName;
        }

        /**
         * Example: type "Clinic" and name "No 3" give "Clinic - No 3"; with an empty type the
         * result is just the name.
         */
        public String getLabel() {
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(TypeName)) {
                builder.append(TypeName).append(" - ");
            }
            builder.append(InstName);
            return builder.toString();
        }
    }

    /**
     * Starts as an empty instance, so getInstitutionInfo returns a non-null object unless null is
     * set later, and then getInstitutionId returns null.
     */
    private InstitutionInfo institutionInfo = new InstitutionInfo();

    public ClientAddress() {
    }

    public ClientAddress(String homeObjId, String streetObjId, String streetName, String homeNum, String distance) {
        if (homeNum == null || homeNum.length() < 1)
            type = "t";

        // Text that cannot be parsed gives a distance of 0.0, so such addresses sort first.
        this.Distance = parseDistance(distance);

        this.HomeObjId = homeObjId;
        this.StreetObjId = streetObjId;
        this.StreetName = streetName;
        this.HomeNum = homeNum;
    }

    public ClientAddress(String homeObjId, String streetObjId, String streetName, String homeNum) {
        if (homeNum == null || homeNum.length() < 1)
            type = "t";
        this.HomeObjId = homeObjId;
        this.StreetObjId = streetObjId;
        this.StreetName = streetName;
        this.HomeNum = homeNum;
    }

    /**
     * Builds a free point: StreetObjId and HomeNum stay empty and type is not set.
     */
    public ClientAddress(String streetName, LatLng latLng) {
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        this.HomeObjId = POINT_OBJECT_ID;
        this.StreetName = streetName;
    }

    public Double getLatitude() { return latitude; }
    public Double getLongitude() { return longitude; }

    public boolean isPoint() {
        // All three conditions are needed; coordinates on an address with a street id do not make
        // it a point.
        return latitude != null && longitude != null && POINT_OBJECT_ID.equals(HomeObjId);
    }

    public InstitutionInfo getInstitutionInfo() {
        return this.institutionInfo;
    }

    public String getInstitutionId() {
        return this.institutionInfo == null ? null : this.institutionInfo.InstId;
    }

    public void setInstitutionInfo(InstitutionInfo institutionInfo) {
        this.institutionInfo = institutionInfo;
    }

    public boolean isEmptyHomeObjId() {
        // True only when HomeObjId is an empty string.
        return getHomeObjId().isEmpty();
    }

    public boolean isFavorite() {
        return isFavorite;
    }
    public void setFavorite(boolean favorite) { isFavorite = favorite; }

    public double getDistance() {
        return Distance;
    }

    public String getHomeObjId() {
        return HomeObjId;
    }

    public void setHomeObjId(String homeObjId) {
        this.HomeObjId = homeObjId;
    }

    public String getStreetObjId() {
        return StreetObjId;
    }

    public void setStreetObjId(String streetObjId) {
        this.StreetObjId = streetObjId;
    }

    public String getStreetName() {
        return StreetName;
    }

    public void setStreetName(String streetName) {
        this.StreetName = streetName;
    }

    public void setLatitude(Double latitude) { this.latitude = latitude; }

    public void setLongitude(Double longitude) { this.longitude = longitude; }

    public String getHomeNum() {
        // Returns an empty string instead of null, unlike reading the public HomeNum field
        // directly.
        if (HomeNum == null){ return ""; } else {return HomeNum;}
    }

    public void setHomeNum(String homeNum) {
        this.HomeNum = homeNum;
    }

    public boolean isBlank() {
        // Blank when both the street name and the institution name are null or empty.
        return TextUtils.isEmpty(StreetName) && TextUtils.isEmpty(institutionInfo.getInstName());
    }

    /**
     * street name + home number
     * e.g.: Гражданский проспект, 12
     */
    public String getStreetAndHomeNum() {
        StringBuilder builder = new StringBuilder();
        builder.append(StreetName);
        // A null or empty house number is left out, giving just the street name.
        if (!TextUtils.isEmpty(HomeNum)) {
            builder.append(", ").append(HomeNum);
        }
        return builder.toString();
    }

    @Override
    public int compareTo(ClientAddress other) {
        // Ascending by distance; addresses at the same distance compare as 0.
        return Double.compare(Distance, other.Distance);
    }

    private double parseDistance(String distance) {
        // Any failure, including null input, gives 0.0; for example "2.5" becomes 2.5 and "abc"
        // becomes 0.0.
        try {
            return Double.parseDouble(distance);
        }
        catch (Exception e) {
            return 0.0;
        }
    }
}
