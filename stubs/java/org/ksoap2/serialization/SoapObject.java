// Stand-in for ksoap2-android (org.ksoap2.serialization.SoapObject): not served by any registry.
// Written from the app's callers; only what they use. An XML element with child elements
// (properties, kept in order, looked up by name: first match wins) and attributes. Requests are
// built from it; replies are parsed into it. Absent names throw, as the callers expect.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    final List<String> propertyNames = new ArrayList<>();
    final List<Object> propertyValues = new ArrayList<>();
    final List<AttributeInfo> attributes = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public void addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
    }

    /** Adds a child element named after the object itself. */
    public void addSoapObject(SoapObject soapObject) {
        addProperty(soapObject.name, soapObject);
    }

    public void addAttribute(AttributeInfo attribute) {
        attributes.add(attribute);
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    public boolean hasProperty(String name) {
        return propertyNames.contains(name);
    }

    public Object getProperty(String name) {
        int index = propertyNames.indexOf(name);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return propertyValues.get(index);
    }

    public String getPropertyAsString(String name) {
        return String.valueOf(getProperty(name));
    }

    /** Absent: null, which is no SoapObject. */
    public Object getPropertySafely(String name) {
        return hasProperty(name) ? getProperty(name) : null;
    }

    /** Absent (or null): "". */
    public String getPropertySafelyAsString(String name) {
        Object value = getPropertySafely(name);
        return value == null ? "" : value.toString();
    }

    public boolean hasAttribute(String name) {
        return findAttribute(name) != null;
    }

    public Object getAttribute(String name) {
        AttributeInfo attribute = findAttribute(name);
        if (attribute == null) {
            throw new RuntimeException("illegal property: " + name);
        }
        return attribute.value;
    }

    public String getAttributeAsString(String name) {
        return String.valueOf(getAttribute(name));
    }

    /** Absent: "". */
    public Object getAttributeSafelyAsString(String name) {
        return hasAttribute(name) ? getAttributeAsString(name) : "";
    }

    private AttributeInfo findAttribute(String name) {
        for (AttributeInfo attribute : attributes) {
            if (attribute.name.equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    /** e.g. "LoginResponse{UserId=12; }", and "anyType{}" for an empty element. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (int i = 0; i < propertyValues.size(); i++) {
            text.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return text.append('}').toString();
    }
}
