package ru.ixsalia.testsupport;

import org.junit.rules.ExternalResource;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import stubserver.StubServer;

/**
 * Runs the stand-in dispatch server (stubs/server) with fresh state for each test:
 * {@code @Rule public final StandInServer server = new StandInServer();}
 * then {@code server.get().smsCode(phone)} and the like. As a {@code @ClassRule} (static) it
 * runs once for the test class instead, its state shared by the class's tests. The port is freed
 * when it is done.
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
        // Screens a test left open keep polling on RxJava's threads: end those with the test, and
        // any hold on the requests (AppTestSupport.holdRequests).
        RxJavaHooks.setOnIOScheduler(null);
        Schedulers.reset();
    }

    public StubServer get() {
        return server;
    }
}
