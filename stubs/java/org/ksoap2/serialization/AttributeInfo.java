// Stand-in for ksoap2-android (org.ksoap2.serialization.AttributeInfo): not served by any
// registry. Written from the app's callers. One XML attribute of a SoapObject: a name and a
// value, written with the value's toString().
package org.ksoap2.serialization;

public class AttributeInfo {
    String name;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
