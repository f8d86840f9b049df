// Stand-in for ksoap2-android (org.ksoap2.transport.KeepAliveHttpTransportSE): not served by any
// registry. An HttpTransportSE that does not ask the server to close the connection after the
// reply, so the connection can be reused (the app's frequent Echo uses it).
package org.ksoap2.transport;

public class KeepAliveHttpTransportSE extends HttpTransportSE {
    public KeepAliveHttpTransportSE(String url, int timeout) {
        super(url, timeout);
        keepAlive = true;
    }
}
