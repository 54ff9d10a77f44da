/*
 * Base class for the app's Robolectric tests. It runs services through ServiceController as the
 * system would, reads and writes files in the app's private storage, serves fixed bodies over a
 * local HTTP server, and records local broadcasts. Broadcasts are delivered by idling the main
 * looper, so any check for them must idle first; Recorder.await does this in a loop with a time
 * limit.
 */
package com.lanvelin.idalailamp3offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's services as Android would under Robolectric, and records local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The support library's LocalBroadcastManager is a singleton that would outlive the test's app. */
    @Before
    public void newLocalBroadcastManager() {
        // Clearing the cached instance makes the next getInstance build one bound to the current
        // test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the service, then hands it the intent. */
    static <T extends Service> ServiceController<T> start(Class<T> serviceClass, Intent intent) {
        // Robolectric calls onCreate and then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    /** The next intent the app started a service of this class with; others are passed over. */
    static Intent nextStarted(Class<?> serviceClass) {
        Intent intent;
        // Each call removes an intent from Robolectric's queue of started services. Intents for
        // other classes are consumed and lost, so a later search for them will not find them.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the service of this class that the app started last. */
    static <T extends Service> T runNext(Class<T> serviceClass) {
        Intent intent = nextStarted(serviceClass);
        // Fails the test when no intent for that class is queued, rather than passing null on.
        assertNotNull(serviceClass.getSimpleName() + " was not started", intent);
        return start(serviceClass, intent).get();
    }

    /** A server on 127.0.0.1 that answers 404 for any path not served. */
    static HttpServer server() throws IOException {
        // Port 0 lets the system pick a free port; serve reads it back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    static String serve(HttpServer server, String path, String contentType, byte[] body) {
        // The response is sent with its exact length, then the exchange is closed.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes the same on every run for a given size.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    static String readAppFile(String name) throws IOException {
        return new String(Files.readAllBytes(app().getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
    }

    static void writeAppFile(String name, String text) throws IOException {
        Files.write(app().getFileStreamPath(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static void idle() {
        // Runs everything queued on the main looper, which is where local broadcasts are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final class Recorder extends BroadcastReceiver {
        /**
         * Copy-on-write lets all iterate while a delivery adds to the list without a
         * ConcurrentModificationException.
         */
        final List<Intent> received = new CopyOnWriteArrayList<>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // Adds the default category to the filter so that broadcasts carrying it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        List<Intent> all(String action) {
            // Deliver pending broadcasts before filtering, so the result includes everything sent
            // so far.
            idle();
            List<Intent> found = new ArrayList<>();
            for (Intent intent : received) {
                if (intent.getAction().equals(action)) {
                    found.add(intent);
                }
            }
            return found;
        }

        Intent await(String action) {
            return await(action, 1);
        }

        /**
         * Waits up to ten seconds for the count-th broadcast of the action, letting the main
         * thread deliver it, and returns it.
         */
        Intent await(String action, int count) {
            // Polls every 5 ms for up to 10 s. Each pass idles the main looper so background work
            // that has broadcast in the meantime is delivered.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
                List<Intent> found = all(action);
                if (found.size() >= count) {
                    // count is 1-based: await(action, 2) returns the second broadcast of that
                    // action.
                    return found.get(count - 1);
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            fail("No broadcast " + action + " #" + count + "; got " + received);
            // Not reached, since fail throws.
            return null;
        }
    }
}
