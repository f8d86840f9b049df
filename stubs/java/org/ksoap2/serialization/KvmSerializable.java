// Stand-in for ksoap2-android (org.ksoap2.serialization.KvmSerializable): not served by any
// registry. The interface OrderPathPoint implements: an object seen as a list of properties.
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {
    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
