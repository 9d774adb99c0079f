package net.melvirix.android.explorrando;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Shared test helpers: a local HTTP server, a wait that runs the main looper, a text lookup, a refusal. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper (and lets worker threads work) until the condition holds, 20 s at most. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // A wall-clock limit. The looper clock moves only through idle().
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // Each round advances the looper 50 ms, so delayed posts also fire during the wait.
            idle(50);
        }
    }

    /** Advances the main looper's clock by the given time, letting other threads run meanwhile. */
    public static void idle(long millis) {
        // Runs every main-looper task due within the time. The clock is Robolectric's, not the
        // wall clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            // A real 10 ms sleep, the same whatever millis is, gives worker threads time to post
            // back.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** The user refuses the permission that the activity asked for with this request. */
    public static void refuse(Activity activity, Intent request, String permission) {
        // The result arrives as the system's permission screen returns it: the names and results
        // arrays pair by index. The request must be the intent the activity started.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        // Lets the activity handle the result before the caller checks.
        idle(100);
    }

    /** Whether the view, or a visible view inside it, shows exactly this text. */
    public static boolean shows(View view, String text) {
        // An invisible group hides its children, so they are not searched.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The whole text must match exactly, case included; a longer text that contains it does
        // not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** An HTTP server on 127.0.0.1 serving the bodies put in it; 404 for any other path. */
    public static final class Server implements Closeable {
        private final HttpServer server;
        private final Map<String, byte[]> files = new ConcurrentHashMap<>();

        public Server() throws IOException {
            // Port 0 takes any free port, and url() reads the one actually bound. A backlog of 0
            // uses the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.createContext("/", exchange -> {
                // Only the path is looked up, so query strings are ignored.
                byte[] body = files.get(exchange.getRequestURI().getPath());
                // A length of -1 sends no body, since the 404 has none; 0 would mean a chunked
                // body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            });
            // A thread pool lets several requests be served at once.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        /** Serves the body at the path and returns its URL. */
        public String put(String path, byte[] body) {
            // A later put on the same path replaces the body. The concurrent map allows puts while
            // requests are being served.
            files.put(path, body);
            return url(path);
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // Stops at once, without waiting for exchanges in progress.
            server.stop(0);
        }
    }
}
