// Stand-in for ksoap2-android (org.ksoap2.serialization.PropertyInfo): not served by any registry.
// Written from its one caller (OrderPathPoint.getPropertyInfo): the description of one property of
// a KvmSerializable.
package org.ksoap2.serialization;

public class PropertyInfo {
    public static final Class<?> INTEGER_CLASS = Integer.class;
    public static final Class<?> LONG_CLASS = Long.class;
    public static final Class<?> STRING_CLASS = String.class;

    public Object type;
    public String name;
    public String namespace;

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
