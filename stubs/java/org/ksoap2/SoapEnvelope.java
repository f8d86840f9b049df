// Stand-in for ksoap2-android (org.ksoap2.SoapEnvelope): not served by any registry. Written from
// the app's callers; only what they use. A SOAP 1.1 envelope: the request goes out from bodyOut,
// the first element of the reply's Body comes back in bodyIn.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {
    /** SOAP 1.1, the only version the app uses. */
    public static final int VER11 = 110;

    /** The parsed first child of the reply's Body: a SoapObject, or a SoapFault for a Fault. */
    public Object bodyIn;
    protected Object bodyOut;

    protected SoapEnvelope(int version) {
    }

    /** The request envelope as XML text. */
    public abstract String writeRequest();

    /** Reads a reply envelope and sets bodyIn. */
    public abstract void parseResponse(InputStream in) throws IOException, XmlPullParserException;
}
