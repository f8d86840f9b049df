// Stand-in for ksoap2-android (org.ksoap2.transport.HttpTransportSE): not served by any registry.
// Written from the app's callers; only what they use. call() POSTs the envelope over
// HttpURLConnection (http or https) with the SOAPAction header, Content-Type
// text/xml;charset=utf-8 and the given connect / read timeout, and parses the reply into the
// envelope's bodyIn. A status other than 200 / 202 throws; an empty reply leaves bodyIn null.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
    /** true: requestDump and responseDump are filled on each call. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    private final String url;
    private final int timeout;
    boolean keepAlive;
    private HttpURLConnection connection;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        String request = envelope.writeRequest();
        byte[] body = request.getBytes(StandardCharsets.UTF_8);
        if (debug) {
            requestDump = request;
        }
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("SOAPAction", soapAction);
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        if (!keepAlive) {
            connection.setRequestProperty("Connection", "close");
        }
        // The body is buffered, not streamed: the JDK keeps a streamed request's socket open after
        // a "Connection: close" reply until the garbage collector runs.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_ACCEPTED) {
            InputStream error = connection.getErrorStream();
            if (error != null) {
                error.close();
            }
            throw new IOException("HTTP request failed, HTTP status: " + status);
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                reply.write(buffer, 0, n);
            }
        }
        if (debug) {
            responseDump = reply.toString("UTF-8");
        }
        if (reply.size() > 0) {
            envelope.parseResponse(new ByteArrayInputStream(reply.toByteArray()));
        }
    }

    /** The connection of the last call (nothing to close when none was made). */
    public ServiceConnection getServiceConnection() {
        return new ServiceConnection(connection);
    }
}
