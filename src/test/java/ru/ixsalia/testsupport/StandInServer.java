package ru.ixsalia.testsupport;

import org.junit.rules.ExternalResource;

import stubserver.StubServer;

/**
 * Runs the stand-in dispatch server (stubs/server) for each test, with fresh state:
 * {@code @Rule public final StandInServer server = new StandInServer();}
 * then {@code server.get().smsCode(phone)} and the like. A per-test rule (not a class rule): it
 * runs after Robolectric has set up the test's TLS providers, which the server's TLS must share
 * with the app's connections. The port is freed after each test.
 */
public class StandInServer extends ExternalResource {
    private StubServer server;

    @Override
    protected void before() throws Exception {
        server = StubServer.start();
    }

    @Override
    protected void after() {
        server.stop();
        server = null;
    }

    public StubServer get() {
        return server;
    }
}
