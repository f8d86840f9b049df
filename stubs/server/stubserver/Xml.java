// Part of the stand-in dispatch server (stubs/server; it replaces the taxi service's SOAP server,
// which cannot be had). A reply element being built: attributes, child elements or text, written
// compactly so that the client's parsing rules hold: an element without children or text is
// written empty (<return code="1" description="Успех"/>, an empty list <Tariffs/>), and leaves
// with no value are left out rather than written empty.
package stubserver;

import java.util.ArrayList;
import java.util.List;

final class Xml {
    private final String name;
    private final List<String[]> attributes = new ArrayList<>();
    private final List<Xml> children = new ArrayList<>();
    private String text;

    Xml(String name) {
        this.name = name;
    }

    /** Adds an attribute unless the value is null. */
    Xml attr(String attribute, Object value) {
        if (value != null) {
            attributes.add(new String[] {attribute, value.toString()});
        }
        return this;
    }

    /** Adds a text-only child unless the value is null or empty. */
    Xml leaf(String child, Object value) {
        if (value != null && !value.toString().isEmpty()) {
            Xml leaf = new Xml(child);
            leaf.text = value.toString();
            children.add(leaf);
        }
        return this;
    }

    /** Adds a child element and returns this element. */
    Xml add(Xml child) {
        children.add(child);
        return this;
    }

    /** Adds a child element and returns the child (a list container, for example). */
    Xml child(String child) {
        Xml element = new Xml(child);
        children.add(element);
        return element;
    }

    void write(StringBuilder out) {
        out.append('<').append(name);
        for (String[] attribute : attributes) {
            out.append(' ').append(attribute[0]).append("=\"").append(escape(attribute[1])).append('"');
        }
        if (children.isEmpty() && text == null) {
            out.append("/>");
            return;
        }
        out.append('>');
        if (text != null) {
            out.append(escape(text));
        }
        for (Xml child : children) {
            child.write(out);
        }
        out.append("</").append(name).append('>');
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
