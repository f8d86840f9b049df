package ru.ixsalia.testsupport;

import org.junit.rules.ExternalResource;

import stubserver.StubServer;

/**
 * Runs the stand-in dispatch server (stubs/server) for one test class, with fresh state:
 * {@code @ClassRule public static final StandInServer SERVER = new StandInServer();}
 * then {@code SERVER.get().smsCode(phone)} and the like. Robolectric runs class rules inside its
 * sandbox; the port is freed when the class is done.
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
