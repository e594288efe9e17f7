/*
 * Tests ThemeLoader against a local server whose /themes handler records each request's method and
 * body. It answers with whatever `status` and `reply` the test set. load() constructs a loader and
 * pumps the main looper, where Volley delivers, until a listener callback has run. The callback
 * leaves its outcome in `loaded` or `unavailable`. The tests check the POSTed category and the
 * parsed items. They also check four cases reported as unavailable: an empty list, a failure flag,
 * a server error and no network, the last without any request being sent.
 */
package pe.talrolor.calculatorvault.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.adapter.AppItem;

/** The online theme list, served by a tiny HTTP server on 127.0.0.1 that the "themeListUrl" setting points at. */
@RunWith(RobolectricTestRunner.class)
public class ThemeLoaderTest {

    private HttpServer server;
    /**
     * Appended to on the server's thread, so additions are synchronized on the list itself.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * `status` and `reply` are volatile because the test thread writes them and the server's
     * thread reads them.
     */
    private volatile int status = 200;
    private volatile String reply;
    /**
     * Set only by onThemesLoaded, so it stays null unless themes were delivered.
     */
    private List<?> loaded;
    private boolean unavailable;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/themes", exchange -> {
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + read(exchange.getRequestBody()));
            }
            // `reply` must be set before load(), since the handler turns it into bytes on every
            // request.
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("themeListUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/themes").commit();
    }

    @After
    public void stop() {
        MyApplication.getInstance().getRequestQueue().stop();
        server.stop(0);
    }

    @Test
    public void postsTheCategoryAndHandsTheThemesToTheListener() {
        reply = "{\"success\":1,\"theme\":["
                + "{\"T_path\":\"http://127.0.0.1/files/blue.jpg\",\"T_thumb_path\":\"http://127.0.0.1/thumbs/blue.jpg\"},"
                + "{\"T_path\":\"http://127.0.0.1/files/red.jpg\",\"T_thumb_path\":\"http://127.0.0.1/thumbs/red.jpg\"}]}";

        load("applock");

        assertNotNull("no themes", loaded);
        assertEquals(2, loaded.size());
        AppItem first = (AppItem) loaded.get(0);
        assertEquals("http://127.0.0.1/files/blue.jpg", first.imagePath);
        assertEquals("http://127.0.0.1/thumbs/blue.jpg", first.thumbPath);
        assertEquals("http://127.0.0.1/files/red.jpg", ((AppItem) loaded.get(1)).imagePath);
        assertEquals(1, requests.size());
        // The regex accepts the body with or without a trailing "&".
        assertTrue(requests.get(0), requests.get(0).matches("POST category=applock&?"));   // Volley may end the form with "&"
    }

    @Test
    public void anEmptyListAFailureReplyAServerErrorOrNoNetworkReportsTheThemesUnavailable() {
        reply = "{\"success\":1,\"theme\":[]}";
        load("applock");
        assertTrue(unavailable);

        // The listener only ever sets the flag to true, so it is cleared before each case.
        unavailable = false;
        reply = "{\"success\":0}";
        load("applock");
        assertTrue(unavailable);

        unavailable = false;
        status = 500;
        reply = "{}";
        load("applock");
        assertTrue(unavailable);
        // Still null here, so none of the three replies so far reached onThemesLoaded.
        assertNull(loaded);

        unavailable = false;
        // The request count is taken before networking is cut, to prove the next load sends
        // nothing.
        int sent = requests.size();
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        load("applock");
        assertTrue(unavailable);
        assertEquals("no request without a network", sent, requests.size());
    }

    /** Starts a ThemeLoader and idles the main looper, where Volley delivers, until its listener hears back (10 s at most). */
    private void load(String category) {
        // A one-element array lets the anonymous listener record that it was called.
        final boolean[] heard = {false};
        // Only the constructor is called, so the test relies on construction alone starting the
        // request.
        new ThemeLoader(RuntimeEnvironment.getApplication(), category, new ThemeListener() {
            @Override
            public void onThemesLoaded(ArrayList<?> themes) {
                loaded = themes;
                heard[0] = true;
            }

            @Override
            public void onThemesUnavailable() {
                unavailable = true;
                heard[0] = true;
            }
        });
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Stops as soon as either callback has run, or gives up after 10 seconds.
        while (!heard[0] && System.nanoTime() < deadline) {
            looper.poll(100);
            looper.idle();
        }
        assertTrue("the listener was not called", heard[0]);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Copies 1 KB at a time until read returns -1 at the end of the body.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
