// Stand-in for ksoap2-android (org.ksoap2.SoapFault): not served by any registry. What a SOAP 1.1
// Fault in a reply becomes; it is not a SoapObject, so the callers' (SoapObject) cast fails.
package org.ksoap2;

public class SoapFault {
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
    }
}
