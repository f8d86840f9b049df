/*
 * One stop of an order route, which ksoap2 serializes through KvmSerializable. Fields are reached
 * by index: 0 order, 1 object id, 2 institution id, 3 latitude, 4 longitude. getPropertyInfo
 * supplies the SOAP name and type for each index, and compareTo sorts stops by their position in
 * the path.
 */
package ru.ixsalia.structures;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class OrderPathPoint implements KvmSerializable, Comparable<OrderPathPoint> {
    /**
     * Stored as a byte, so positions range from -128 to 127.
     */
    public byte orderInPath;
    public long objectId;
    public long instId;
    public double lat;
    public double lon;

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
    public Object getProperty(int index) {

        switch (index) {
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
        // ksoap2 visits indices below this count, so only OrderInPath, ObjectId and InstitutionId
        // are written; Lat and Long at indices 3 and 4 are described but not visited.
        return 3;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {

        switch (index) {

            case 0:
                info.type = PropertyInfo.INTEGER_CLASS;
                info.name = "OrderInPath";
                // Every property uses the same namespace, which must match the one the service
                // expects.
                info.setNamespace("http://orderservice2.taxiapi.pro/");
                return;

            case 1:
                info.type = PropertyInfo.LONG_CLASS;
                info.name = "ObjectId";
                info.setNamespace("http://orderservice2.taxiapi.pro/");
                return;

            case 2:
                info.type = PropertyInfo.LONG_CLASS;
                info.name = "InstitutionId";
                info.setNamespace("http://orderservice2.taxiapi.pro/");
                return;

            case 3:
                // Coordinates are declared as strings on the wire, which is why setProperty parses
                // them through toString.
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "Lat";
                info.setNamespace("http://orderservice2.taxiapi.pro/");
                return;

            case 4:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "Long";
                info.setNamespace("http://orderservice2.taxiapi.pro/");

        }
    }

    @Override
    public void setProperty(int index, Object value) {

        switch (index) {

            case 0:
                // Expects an Integer, which is then cut to a byte keeping the low 8 bits; for
                // example 300 becomes 44.
                orderInPath = value == null ? 0 : (byte)((int)value);
                break;

            case 1:
                // The cast works only on a boxed Long; an Integer value throws ClassCastException.
                objectId = value == null ? 0 : (long)value;
                break;

            case 2:
                instId = value == null ? 0 : (long)value;
                break;

            case 3:
                // Null gives 0.0, and text that is not a number throws NumberFormatException.
                lat = value == null ? 0.0 : Double.parseDouble(value.toString());
                break;

            case 4:
                lon = value == null ? 0.0 : Double.parseDouble(value.toString());
        }
    }

    @Override
    public int compareTo(OrderPathPoint o) {
        // Byte values subtracted as ints cannot overflow; for example positions 2 and 5 give -3,
        // so 2 sorts first.
        return this.orderInPath - o.orderInPath;
    }
}
