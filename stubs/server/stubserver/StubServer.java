// The stand-in dispatch server (stubs/server): it replaces the taxi service's SOAP 1.1 server,
// which cannot be had. JDK only. HTTPS on 127.0.0.1:13440 with the key made by
// build-tools/test-tls.sh (target/test-net/server.p12, or the directory in -Dstub.tls.dir); the
// app's six fixed host names reach it through a hosts file (-Djdk.net.hosts.file). Each POST's
// envelope is parsed with the JDK's XML parser and dispatched on the Body element's local name
// (Dispatch); the data files are read from stubs/data (or -Dstub.data.dir).
// Tests start it in-process (StubServer.start()) and use the methods below; main() runs it alone
// and it prints the SMS codes it sends to standard output.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class StubServer {
    public static final int PORT = 13440;
    private static final String ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer http;
    private final Dispatch dispatch;
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final Map<String, List<String>> parameterNames = new ConcurrentHashMap<>();

    private StubServer(Path tlsDir, Path dataDir) throws Exception {
        dispatch = new Dispatch(new Catalog(dataDir));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(tlsDir.resolve("server.p12"))) {
            keys.load(in, PASSWORD);
        }
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(lateTls(keys)));
        http.createContext("/", this::exchange);
        http.start();
    }

    /**
     * Starts a server with empty state on 127.0.0.1:13440. While another one holds the port (a
     * test run beside this one on the same machine), it waits up to two minutes for it.
     */
    public static StubServer start() throws Exception {
        for (long end = System.currentTimeMillis() + 120_000; ; Thread.sleep(500)) {
            try {
                return new StubServer(Paths.get(System.getProperty("stub.tls.dir", "target/test-net")),
                        Paths.get(System.getProperty("stub.data.dir", "stubs/data")));
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** Stops it and frees the port. */
    public void stop() {
        http.stop(0);
    }

    /** The SMS code last sent to the phone (any form: the last 10 digits count), or null. */
    public String smsCode(String phone) {
        return dispatch.smsCode(phone);
    }

    /** Moves the order on to its next status now (8 searching, 2, 3, 4, 1 finished); returns it. */
    public int advanceOrder(long orderId) {
        return dispatch.advance(orderId);
    }

    /** Every session id becomes unknown (the app then gets code 6). */
    public void forgetSessions() {
        dispatch.forgetSessions();
    }

    /** Every login is lost, sessions too (the app then gets code 5 and logs in again). */
    public void forgetLogins() {
        dispatch.forgetLogins();
    }

    /** The AppToken (push token) the account sent at its last Login, or null. */
    public String appToken(long userId) {
        return dispatch.appToken(userId);
    }

    /** The id of the order's last message: the push the service sends about its latest status. */
    public long lastMessageId(long orderId) {
        return dispatch.lastMessageId(orderId);
    }

    /** Whether the app confirmed the message (PushMessageRecived). */
    public boolean messageConfirmed(long messageId) {
        return dispatch.confirmed(messageId);
    }

    /** The OperationId of the last ElCardPayBegin / ElCardBind, or 0. */
    public long lastOperationId() {
        return dispatch.lastOperationId();
    }

    /** The bank reports the payment as paid (ElCardPayVerify then says so; a deposit tops up the bonus balance). */
    public void markPaid(long operationId) {
        dispatch.markPaid(operationId);
    }

    /** The bank reports the card of this ElCardBind operation as bound (ElCardGetBindings lists it). */
    public void makeBinding(long operationId) {
        dispatch.makeBinding(operationId);
    }

    /** From now on the operation is answered with this Body content (its response element), e.g. one without a list. */
    public void reply(String operation, String body) {
        replies.put(operation, body);
    }

    /** The parameter names of the operation's last request, in order and with repeats, or null. */
    public List<String> parameterNames(String operation) {
        return parameterNames.get(operation);
    }

    static void log(String message) {
        System.out.println("[stand-in server] " + message);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        String type = "text/xml; charset=utf-8";
        try (InputStream in = exchange.getRequestBody()) {
            if ("GET".equals(exchange.getRequestMethod())) {
                // the page a card form URL leads to: the bank is not rebuilt
                type = "text/html; charset=utf-8";
                reply = "<html><body><p>Платёжная страница банка недоступна: оплата здесь не проводится.</p></body></html>"
                        .getBytes(StandardCharsets.UTF_8);
            } else {
                reply = answer(in).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            log("bad request: " + e);
            status = 500;
            reply = ("<s:Envelope xmlns:s=\"" + ENVELOPE + "\"><s:Body><s:Fault><faultcode>s:Client</faultcode>"
                    + "<faultstring>bad request</faultstring></s:Fault></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /**
     * A TLS context that is made when the first connection comes, from the security providers in
     * force then. Under Robolectric those are the ones the test set up and the app's connections
     * use; a context made before (in a class rule) fails their handshakes.
     */
    private static SSLContext lateTls(KeyStore keys) {
        SSLContextSpi late = new SSLContextSpi() {
            private SSLContext tls;

            private synchronized SSLContext tls() {
                if (tls == null) {
                    try {
                        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                        keyManagers.init(keys, PASSWORD);
                        tls = SSLContext.getInstance("TLS");
                        tls.init(keyManagers.getKeyManagers(), null, null);
                    } catch (GeneralSecurityException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return tls;
            }

            @Override
            protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
            }

            @Override
            protected SSLSocketFactory engineGetSocketFactory() {
                return tls().getSocketFactory();
            }

            @Override
            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return tls().getServerSocketFactory();
            }

            @Override
            protected SSLEngine engineCreateSSLEngine() {
                return tls().createSSLEngine();
            }

            @Override
            protected SSLEngine engineCreateSSLEngine(String host, int port) {
                return tls().createSSLEngine(host, port);
            }

            @Override
            protected SSLSessionContext engineGetServerSessionContext() {
                return tls().getServerSessionContext();
            }

            @Override
            protected SSLSessionContext engineGetClientSessionContext() {
                return tls().getClientSessionContext();
            }
        };
        return new SSLContext(late, null, "TLS") {
        };
    }

    /** Reads the request envelope, lets Dispatch answer the Body's operation, wraps the reply. */
    private String answer(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
        Element method = firstChild(firstChild(envelope, "Body"), null);
        Dispatch.Request request = new Dispatch.Request();
        List<String> names = new ArrayList<>();
        for (Element parameter = firstChild(method, null); parameter != null; parameter = next(parameter)) {
            names.add(parameter.getLocalName());
            if (parameter.getLocalName().equals("Path")) {
                for (Element point = firstChild(parameter, null); point != null; point = next(point)) {
                    Map<String, String> attributes = new HashMap<>();
                    NamedNodeMap list = point.getAttributes();
                    for (int i = 0; i < list.getLength(); i++) {
                        attributes.put(list.item(i).getLocalName(), list.item(i).getNodeValue());
                    }
                    request.pathPoints.add(attributes);
                }
            } else if (!"true".equals(parameter.getAttributeNS(XSI, "null"))) {
                request.values.putIfAbsent(parameter.getLocalName(), parameter.getTextContent());
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"")
                .append(ENVELOPE).append("\"><s:Body>");
        parameterNames.put(method.getLocalName(), names);
        String reply = replies.get(method.getLocalName());
        if (reply != null) {
            xml.append(reply);
        } else {
            dispatch.answer(method.getLocalName(), request).write(xml);
        }
        return xml.append("</s:Body></s:Envelope>").toString();
    }

    /** The first child element (with that local name, if one is given), or null. */
    private static Element firstChild(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }

    private static Element next(Element element) {
        for (Node node = element.getNextSibling(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        start();
        log("listening on https://127.0.0.1:" + PORT + "; SMS codes are printed here");
    }
}
