package com.quanevo.app;

import static org.junit.Assert.fail;

import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.socket.client.IO;
import okhttp3.OkHttpClient;
import stubserver.StubServer;

/**
 * Base of the tests that run the app against the server stand-in: one stand-in for the whole run,
 * reached as the app's HTTP proxy, with its state back to the seed data before each test.
 */
public abstract class ServerTest {
    protected static StubServer server;

    static {
        // What Android's VM reports, and what Retrofit reads to deliver callbacks on the main thread
        System.setProperty("java.vm.name", "Dalvik");
    }

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        server.reset();
        // A new app process would have a new socket.io HTTP client: sockets a screen of an earlier
        // test left open must not hold the per-host request slots of this test's sockets
        IO.setDefaultOkHttpCallFactory(new OkHttpClient());
    }

    /**
     * Lets the app's main thread run (its clock moving on) until condition holds, for at most 15 s.
     * A condition that throws (a view not laid out again yet) counts as not reached.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                condition.getAsBoolean();
                fail("condition not reached in 15 s");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the app's main thread run for half a second of real time, so that replies in flight are handled. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
