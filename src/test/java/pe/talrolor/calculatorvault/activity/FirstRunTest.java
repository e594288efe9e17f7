/*
 * Walks the first-run setup screen from start to end. A repeat password that differs is refused. A
 * matching one is stored hashed and reveals the security question section. Saving a question and
 * answer sets the isset flag and starts the calculator, where typing the new code opens the vault.
 * Each step is checked through the default shared preferences and through the intents Robolectric
 * records.
 */
package pe.talrolor.calculatorvault.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.Screens;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void passwordsMustMatchThenTheQuestionIsSavedAndTheCalculatorOpens() {
        Activity_Start activity = Robolectric.setupActivity(Activity_Start.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        type(activity, R.id.new_pwd, "1234");
        type(activity, R.id.repeat_pwd, "1243");
        activity.findViewById(R.id.create_btn).performClick();
        // Runs what the click posted to the main looper before the screen's texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.texts(activity).contains("Both Password Not Matched!"));
        assertFalse(prefs.contains("pwd"));
        // No password has been saved yet, so the second section stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.llOp2).getVisibility());

        type(activity, R.id.repeat_pwd, "1234");
        activity.findViewById(R.id.create_btn).performClick();
        // saved as the SHA-256 of "1234", in hex
        assertEquals("03ac674216f3e15c761ee1a5e255f067953623c8b388b4459e13f978d7c846f4", prefs.getString("pwd", null));
        // Once a password is saved, the second section is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llOp2).getVisibility());

        type(activity, R.id.et_que, "What is my nickname?");
        type(activity, R.id.et_ans, "ace");
        activity.findViewById(R.id.save_btn).performClick();
        assertTrue(prefs.getBoolean("isset", false));
        // The answer is stored as typed, not hashed.
        assertEquals("ace", prefs.getString("ans", null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Calc.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The calculator is built from the intent the setup screen started, so it sees the same
        // launch Android would give it.
        Activity_Calc calc = Robolectric.buildActivity(Activity_Calc.class, next).setup().get();
        // Equals is never pressed. IsNeedEqual was never set in this test, so the four digits
        // alone are enough to start MainActivity.
        for (int id : new int[] {R.id.char1, R.id.char2, R.id.char3, R.id.char4}) {
            calc.findViewById(id).performClick();
        }
        assertEquals(MainActivity.class.getName(), shadowOf(calc).getNextStartedActivity().getComponent().getClassName());
    }

    private static void type(Activity_Start activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
