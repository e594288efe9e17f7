/*
 * Checks that an online lock-screen theme can be chosen, downloaded and applied, using a local
 * HTTP server that serves one solid-blue JPEG as both the list entry's thumbnail and its full
 * picture. Setup builds the picture, starts the server and points the "themeListUrl" setting at
 * it, so both tests read `server`, `base` and `sunset` from that shared state. The first test
 * clicks the lock screen's theme icon, waits for Volley to fill the grid, then taps the item
 * twice. It checks the saved file, the item's new path, the activity result and the decoded
 * lock_bg.jpg. The second test checks which activity context the grid's cells are inflated with.
 */
package pe.talrolor.calculatorvault.applock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.adapter.AppItem;

/**
 * Lock-screen backgrounds: a theme from the online list (a tiny HTTP server on 127.0.0.1 that the
 * "themeListUrl" setting points at) is downloaded and becomes the picture the lock screens show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundsTest {

    /**
     * A single saturated colour that should survive JPEG compression closely enough for the pixel
     * check at the end of the first test.
     */
    private static final int BLUE = Color.rgb(20, 60, 220);
    private HttpServer server;
    private String base;
    /**
     * The exact bytes the server sends for any file, which the downloaded file must equal byte for
     * byte.
     */
    private byte[] sunset;

    @Before
    public void serveOneTheme() throws Exception {
        // The download and the save run in AsyncTasks: their background part at once, their results when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A 60 x 100 picture filled with one colour, compressed at quality 100, so that decoding
        // it back gives pixels within a few steps of BLUE.
        Bitmap picture = Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        sunset = jpeg.toByteArray();

        // Port 0 lets the OS pick a free port, so `base` can only be built after the server is
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/themes", exchange -> {
            // The list is built on each request from `base`, with the full and thumbnail paths
            // being the same URL, so the grid and the download both fetch `sunset`.
            byte[] list = ("{\"success\":1,\"theme\":[{\"T_path\":\"" + base + "/files/sunset.jpg\","
                    + "\"T_thumb_path\":\"" + base + "/files/sunset.jpg\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, list.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(list);
            }
        });
        // The trailing slash makes this context answer every path under /files/ with the same
        // JPEG.
        server.createContext("/files/", exchange -> {
            exchange.sendResponseHeaders(200, sunset.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(sunset);
            }
        });
        server.start();
        // commit() writes synchronously, so the URL is stored before any activity reads the
        // setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("themeListUrl", base + "/themes").commit();
    }

    @After
    public void stop() {
        // Stopping the app-wide Volley queue ends its worker threads before the server they talk
        // to goes away.
        MyApplication.getInstance().getRequestQueue().stop();
        server.stop(0);
        // These AppUtils fields are static, so they are set back to 0 to keep later tests from
        // inheriting sizes from this one.
        AppUtils.screenWidth = 0;
        AppUtils.screenHeight = 0;
    }

    @Test
    public void anOnlineThemeChosenFromTheLockScreenIsDownloadedAndBecomesTheLockBackground() throws Exception {
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        lock.findViewById(R.id.rlThemeIcon).performClick();
        // The theme icon is expected to start BackGroundsActivity for a result, and that same
        // intent is used to build the activity.
        ShadowActivity.IntentForResult request = shadowOf(lock).getNextStartedActivityForResult();
        assertEquals(BackGroundsActivity.class.getName(), request.intent.getComponent().getClassName());
        BackGroundsActivity backgrounds = Robolectric.buildActivity(BackGroundsActivity.class, request.intent).setup().get();
        GridView grid = (GridView) backgrounds.findViewById(R.id.gridView1);
        String remote = base + "/files/sunset.jpg";
        // Fails the test if no grid item carries the remote URL within 10 seconds. Otherwise it
        // gives that item's adapter position.
        int theme = waitForTheme(grid, remote);

        tapItem(grid, theme);   // downloads the theme into the app's files and selects it
        // The expected download location is filesDir/BackGround/ plus the file name taken from the
        // URL.
        File downloaded = new File(backgrounds.getFilesDir(), "BackGround/sunset.jpg");
        assertArrayEquals(sunset, Files.readAllBytes(downloaded.toPath()));
        // After the download the item's imagePath is expected to switch from the remote URL to the
        // local absolute path.
        assertEquals(downloaded.getAbsolutePath(), ((AppItem) grid.getAdapter().getItem(theme)).imagePath);

        tapItem(grid, theme);   // a second tap applies it
        // The second tap is expected to finish the screen with RESULT_OK, which hands the choice
        // back to the lock screen.
        assertTrue(backgrounds.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(backgrounds).getResultCode());

        // Both lock screens load their background from <filesDir>/lock_bg.jpg.
        Bitmap shown = BitmapFactory.decodeFile(new File(lock.getFilesDir(), "lock_bg.jpg").getPath());
        // The centre pixel is checked with a tolerance of 12 per channel to allow for JPEG loss.
        // For example, a decoded (22, 58, 219) passes against (20, 60, 220).
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 20) < 12
                && Math.abs(Color.green(pixel) - 60) < 12 && Math.abs(Color.blue(pixel) - 220) < 12);
    }

    @Test
    public void aBackgroundsScreenDrawsItsCellsWithItsOwnActivityAfterASecondOneCloses() {
        BackGroundsActivity first = Robolectric.buildActivity(BackGroundsActivity.class).setup().get();
        // A second instance goes through its whole lifecycle to destruction while the first stays
        // open.
        Robolectric.buildActivity(BackGroundsActivity.class).setup().pause().stop().destroy();
        GridView grid = (GridView) first.findViewById(R.id.gridView1);
        // getView with a null convertView inflates a new cell, and its context must be the first
        // activity rather than the destroyed one.
        assertSame(first, grid.getAdapter().getView(0, null, grid).getContext());
    }

    /** Idles the main looper, where Volley delivers the theme list, until the grid lists the theme (10 s at most). */
    private static int waitForTheme(GridView grid, String path) {
        // The cast gives access to poll(), which the paused looper mode provides.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // The adapter is scanned before each poll, so a theme that is already listed returns
        // without waiting.
        while (System.nanoTime() < deadline) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (path.equals(((AppItem) grid.getAdapter().getItem(i)).imagePath)) {
                    return i;
                }
            }
            // poll waits up to 100 ms for a message posted from Volley's thread, and idle then
            // runs every message already due.
            looper.poll(100);
            looper.idle();
        }
        throw new AssertionError("the theme was not listed");
    }

    private static void tapItem(GridView grid, int position) {
        // Selecting the position scrolls the grid so that the item is among its child views.
        grid.setSelection(position);
        View decor = grid.getRootView();
        // Measuring and laying out the whole decor at a fixed 1080 x 1920 makes the grid create
        // its child views. Without this, getChildAt would return null.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        // Child indexes count from the first visible position, so it is subtracted. The position
        // also serves as the row id.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        // With the executor running background work inline, idling delivers the AsyncTask results
        // posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
