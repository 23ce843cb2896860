package ru.cymevo;

import android.os.Looper;

import java.util.concurrent.Callable;

import ru.cymevo.network.HttpClient;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server for a test and points HttpClient's server setting at it; waits for
 * background work the way the app's main thread would see it.
 */
public final class StandIn {

    public final StubServer server;

    public StandIn() throws Exception {
        server = StubServer.start(0);
        System.setProperty(HttpClient.SERVER_PROPERTY, server.getBaseUrl());
    }

    public void stop() {
        System.clearProperty(HttpClient.SERVER_PROPERTY);
        server.stop();
    }

    public boolean logged(String text) {
        for (String line : server.getLog()) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
