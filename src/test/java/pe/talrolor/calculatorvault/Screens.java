package pe.talrolor.calculatorvault;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowPausedLooper;

/**
 * The texts a person sees on an activity's screen (those of its visible text views, or their hints), and a
 * wait for what a screen loads in the background.
 */
public final class Screens {
    private Screens() {
    }

    /**
     * Walks the whole window from the decor view down, depth first, so texts come in tree order.
     */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** Lets the main looper run what a background loader posts to it, until done() holds (10 s at most). */
    public static void waitFor(BooleanSupplier done) {
        // This cast holds only in Robolectric's paused looper mode; in any other looper mode it
        // throws a ClassCastException.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            // poll waits up to 100 ms for a message posted from another thread. idle then runs
            // everything due, so each pass takes at most about 100 ms.
            looper.poll(100);
            looper.idle();
        }
        // The check runs once more after the loop, so a condition that turns true on the last pass
        // still passes.
        assertTrue("the picker did not load", done.getAsBoolean());
    }

    private static void collect(View view, List<String> texts) {
        // Both INVISIBLE and GONE views are skipped, and with them their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint instead, so the hint is what counts as seen. Views
            // with neither text nor hint add nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                texts.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
