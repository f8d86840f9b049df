// Stand-in for ksoap2-android (org.ksoap2.serialization.SoapSerializationEnvelope): not served by
// any registry. Written from the app's callers; only what they use. Writes the request SoapObject
// as a SOAP 1.1 envelope in one of the two styles the app uses, and parses a reply into
// SoapObject / SoapPrimitive values:
// - plain (the defaults): the method element carries id="o0" c:root="1", each value an
//   i:type="d:string|d:long|d:int|d:boolean" attribute;
// - implicitTypes with setAddAdornments(false): neither.
// A null value is written as <Name i:null="true" />. Only String, Long, Integer and Boolean values
// (and nested SoapObjects) can be written; anything else throws.
// Reply rules: an element with child elements is a SoapObject (children by local name, attributes
// kept); one with text only is a SoapPrimitive; an empty one is a SoapObject named "anyType".
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** The app always leaves this false: parameters are written without a namespace. */
    public boolean dotNet;
    /** true: values are written without i:type. */
    public boolean implicitTypes;
    private boolean addAdornments = true;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** false: the method element is written without id / c:root. */
    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    /**
     * Maps a KvmSerializable class to an element name. The app registers OrderPathPoint, but no
     * request or reply of the app holds such an element (paths are sent as plain SoapObjects), so
     * nothing is done with it.
     */
    public void addMapping(String namespace, String name, Class clazz) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    @Override
    public String writeRequest() {
        SoapObject method = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<v:Envelope xmlns:i=\"" + XSI + "\" xmlns:d=\"" + XSD
                + "\" xmlns:c=\"" + ENC + "\" xmlns:v=\"" + ENV + "\"><v:Header /><v:Body>");
        xml.append("<n0:").append(method.name);
        if (addAdornments) {
            xml.append(" id=\"o0\" c:root=\"1\"");
        }
        xml.append(" xmlns:n0=\"").append(escape(method.namespace)).append("\">");
        writeProperties(xml, method);
        xml.append("</n0:").append(method.name).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    private void writeProperties(StringBuilder xml, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            String name = object.propertyNames.get(i);
            Object value = object.propertyValues.get(i);
            xml.append('<').append(name);
            if (value == null) {
                xml.append(" i:null=\"true\" />");
            } else if (value instanceof SoapObject) {
                SoapObject child = (SoapObject) value;
                for (AttributeInfo attribute : child.attributes) {
                    xml.append(' ').append(attribute.name).append("=\"")
                            .append(escape(String.valueOf(attribute.value))).append('"');
                }
                if (child.getPropertyCount() == 0) {
                    xml.append(" />");
                } else {
                    xml.append('>');
                    writeProperties(xml, child);
                    xml.append("</").append(name).append('>');
                }
            } else {
                String type = typeName(value);
                if (!implicitTypes) {
                    xml.append(" i:type=\"d:").append(type).append('"');
                }
                xml.append('>').append(escape(value.toString())).append("</").append(name).append('>');
            }
        }
    }

    private static String typeName(Object value) {
        if (value instanceof String) {
            return "string";
        } else if (value instanceof Long) {
            return "long";
        } else if (value instanceof Integer) {
            return "int";
        } else if (value instanceof Boolean) {
            return "boolean";
        }
        throw new RuntimeException("Cannot serialize: " + value);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(in, null);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if ("Header".equals(parser.getName())) {
            readElement(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
                SoapObject fault = (SoapObject) readElement(parser);
                bodyIn = new SoapFault(fault.getPropertySafelyAsString("faultcode"),
                        fault.getPropertySafelyAsString("faultstring"));
            } else {
                bodyIn = readElement(parser);
            }
        }
    }

    /** Reads the element the parser stands on, up to and including its end tag. */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        SoapObject object = new SoapObject(namespace, name);
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            AttributeInfo attribute = new AttributeInfo();
            attribute.setName(parser.getAttributeName(i));
            attribute.setValue(parser.getAttributeValue(i));
            object.addAttribute(attribute);
        }
        StringBuilder text = new StringBuilder();
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String childName = parser.getName();
                object.addProperty(childName, readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document in " + name);
            }
        }
        if (object.getPropertyCount() > 0) {
            return object;
        } else if (text.length() > 0) {
            return new SoapPrimitive(namespace, name, text.toString());
        }
        SoapObject empty = new SoapObject(namespace, "anyType");
        empty.attributes.addAll(object.attributes);
        return empty;
    }
}
