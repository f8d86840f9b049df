package ru.ixsalia.structures;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * ksoap2 SOAP type for one route point. Indexes 0..4 must mean the same field in getProperty,
 * getPropertyInfo and setProperty.
 */
public class OrderPathPoint implements KvmSerializable, Comparable<OrderPathPoint> {
    public byte orderInPath;
    public long objectId;
    public long instId;
    public double lat;
    public double lon;

    /**
     * instId and lat/lon stay 0 when not given.
     */
    public OrderPathPoint(long objectId, byte orderInPath) {
        instId = 0;
        this.objectId = objectId;
        this.orderInPath = orderInPath;
    }

    public OrderPathPoint(long objectId, byte orderInPath, long instId) {
        this.objectId = objectId;
        this.orderInPath = orderInPath;
        this.instId = instId;
    }

    public OrderPathPoint(long objectId, byte orderInPath, double lat, double lon) {
        instId = 0;
        this.objectId = objectId;
        this.orderInPath = orderInPath;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public Object getProperty(int paramInt) {

        switch (paramInt) {
            case 0:
                return orderInPath;
            case 1:
                return objectId;
            case 2:
                return instId;
            case 3:
                return lat;
            case 4:
                return lon;
        }

        return null;
    }

    @Override
    public int getPropertyCount() {
        // ksoap2 reads indexes 0 to count-1, so only OrderInPath, ObjectId and InstitutionId are
        // written.
        return 3;
    }

    @Override
    public void getPropertyInfo(int paramInt, Hashtable paramHashtable, PropertyInfo paramPropertyInfo) {

        switch (paramInt) {

            case 0:
                paramPropertyInfo.type = PropertyInfo.INTEGER_CLASS;
                paramPropertyInfo.name = "OrderInPath";
                paramPropertyInfo.setNamespace("http://orderservice2.taxiapi.pro/");
                return;

            case 1:
                paramPropertyInfo.type = PropertyInfo.LONG_CLASS;
                paramPropertyInfo.name = "ObjectId";
                paramPropertyInfo.setNamespace("http://orderservice2.taxiapi.pro/");
                return;

            case 2:
                paramPropertyInfo.type = PropertyInfo.LONG_CLASS;
                paramPropertyInfo.name = "InstitutionId";
                paramPropertyInfo.setNamespace("http://orderservice2.taxiapi.pro/");
                return;

            case 3:
                // Declared as strings. setProperty parses through toString, so it accepts both
                // string and numeric values.
                paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
                paramPropertyInfo.name = "Lat";
                paramPropertyInfo.setNamespace("http://orderservice2.taxiapi.pro/");
                return;

            case 4:
                paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
                paramPropertyInfo.name = "Long";
                paramPropertyInfo.setNamespace("http://orderservice2.taxiapi.pro/");

        }
    }

    @Override
    public void setProperty(int paramInt, Object paramObject) {

        switch (paramInt) {

            case 0:
                // Expects a boxed Integer and narrows it to a byte, so 200 is stored as -56.
                orderInPath = paramObject == null ? 0 : (byte)((int)paramObject);
                break;

            case 1:
                // Expects a boxed Long; any other type throws ClassCastException.
                objectId = paramObject == null ? 0 : (long)paramObject;
                break;

            case 2:
                instId = paramObject == null ? 0 : (long)paramObject;
                break;

            case 3:
                lat = paramObject == null ? 0.0 : Double.parseDouble(paramObject.toString());
                break;

            case 4:
                lon = paramObject == null ? 0.0 : Double.parseDouble(paramObject.toString());
        }
    }

    @Override
    public int compareTo(OrderPathPoint o) {
        // Both bytes widen to int, so the difference stays within -255..255 and cannot overflow.
        // Sorts ascending by orderInPath.
        return this.orderInPath - o.orderInPath;
    }
}
