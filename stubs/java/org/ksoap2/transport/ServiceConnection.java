// Stand-in for ksoap2-android (org.ksoap2.transport.ServiceConnection): not served by any
// registry. The HTTP connection of a transport's last call; disconnect() closes it (and does
// nothing when no call was made).
package org.ksoap2.transport;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ServiceConnection {
    private final HttpURLConnection connection;

    ServiceConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public void disconnect() throws IOException {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
