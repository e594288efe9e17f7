/*
 * Covers the fake-cover setting: two controls on CoverActivity toggle the "isFakeCover"
 * preference. A practice run on CoverTrialActivity must end only on a long left-to-right swipe.
 * The swipe helper sends a down, move and up sequence to the button and idles the main looper, so
 * toasts and finish() have run before each assertion. Returning the trial's result to the cover
 * screen is expected to switch the cover on. After each test the static CoverActivity.instance and
 * AppUtils.isNightMode are reset.
 */
package pe.talrolor.calculatorvault.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;

/** The fake cover setting and its swipe practice screen. */
@RunWith(RobolectricTestRunner.class)
public class CoverTest {

    /**
     * The default preferences that both activities write to, read here to observe the setting.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void resetStatics() {
        // Cleared so that a later test cannot see an activity left over from this one through the
        // static field.
        CoverActivity.instance = null;
        AppUtils.isNightMode = false;
    }

    @Test
    public void switchTurnsTheFakeCoverOnAndOff() {
        CoverActivity cover = Robolectric.setupActivity(CoverActivity.class);

        // Starting from the default false, the switch turns the cover on and a click on its row is
        // expected to turn it off again.
        cover.findViewById(R.id.fake_cover_btn).performClick();
        assertTrue(prefs.getBoolean("isFakeCover", false));

        cover.findViewById(R.id.rlFakeCover).performClick();
        assertFalse(prefs.getBoolean("isFakeCover", true));
    }

    @Test
    public void practiceEndsOnlyAfterALongLeftToRightSwipeAndThenTurnsTheCoverOn() {
        CoverActivity cover = Robolectric.setupActivity(CoverActivity.class);
        cover.findViewById(R.id.btnTry).performClick();
        Intent practice = shadowOf(cover).getNextStartedActivity();
        CoverTrialActivity trial = Robolectric.buildActivity(CoverTrialActivity.class, practice).setup().get();
        // Idling lets the pending layout pass run, so the button has a non-zero width to base the
        // swipe distances on.
        shadowOf(Looper.getMainLooper()).idle();
        View button = trial.findViewById(R.id.button1);
        int width = button.getWidth();
        assertTrue(width > 0);

        // Down and up at the same x is no horizontal movement, so it counts as a tap and only the
        // hint toast appears.
        swipe(button, 10, 10);                      // a tap only shows the hint
        assertEquals("Swipe from left to right on button.", ShadowToast.getTextOfLatestToast());
        // Moving from the right edge towards x = 1 is a leftward swipe, which must not end the
        // practice.
        swipe(button, width - 1, 1);                 // right to left
        // This covers 40 % of the width. For example, on a 500 px button it goes from 1 to 201,
        // only 200 px, which is still too short.
        swipe(button, 1, 1 + width * 40 / 100);      // too short
        assertFalse(trial.isFinishing());

        // Almost the full width from left to right is the only swipe expected to finish the trial.
        swipe(button, 1, width - 1);
        assertTrue(trial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(trial).getResultCode());

        // Feeds the trial's result code and intent back to the cover screen as its activity
        // result.
        shadowOf(cover).receiveResult(practice, shadowOf(trial).getResultCode(), shadowOf(trial).getResultIntent());
        assertTrue(prefs.getBoolean("isFakeCover", false));
    }

    private static void swipe(View button, float fromX, float toX) {
        // All three events share one down time and are 10 ms apart, at the button's vertical
        // middle with no meta state.
        long t = SystemClock.uptimeMillis();
        float y = button.getHeight() / 2f;
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
        // Idling runs whatever the touch handling posted, such as the toast or the finish.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
