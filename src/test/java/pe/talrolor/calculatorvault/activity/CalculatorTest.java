/*
 * Drives the disguise calculator by clicking its buttons, first as a plain calculator whose
 * expression line is checked, then with a saved password, checking that only the right code
 * followed by equals opens the vault home. The tap helper clicks the given view ids in order, as a
 * user's presses would arrive.
 */
package pe.talrolor.calculatorvault.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.Screens;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    @Test
    public void calculates() {
        Activity_Calc calc = Robolectric.setupActivity(Activity_Calc.class);

        // Digits build a number one click at a time, so 1 then 2 enter 12, and 12+30 gives 42.
        tap(calc, R.id.char1, R.id.char2, R.id.plus_btn, R.id.char3, R.id.char0, R.id.equal_btn);

        assertEquals("12+30 = 42", ((TextView) calc.findViewById(R.id.tvTempText)).getText().toString());

        // Reset clears the earlier sum. Equals pressed on a lone 9 leaves 9 as the operand that
        // the following plus continues from, which gives 9+1 = 10.
        tap(calc, R.id.reset_btn, R.id.char9, R.id.equal_btn, R.id.plus_btn, R.id.char1, R.id.equal_btn);
        assertEquals("9+1 = 10", ((TextView) calc.findViewById(R.id.tvTempText)).getText().toString());
    }

    @Test
    public void savedPasswordThenEqualsOpensTheVaultHomeAndAWrongCodeDoesNot() {
        // commit writes synchronously, so the activity created on the next line reads these
        // values. The password is stored plain here.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pwd", "1234").putBoolean("IsNeedEqual", true).commit();
        Activity_Calc calc = Robolectric.setupActivity(Activity_Calc.class);
        // The comparison goes through AppUtils.hashPassword, so it does not depend on the hash's
        // format.
        assertEquals("a password saved plain is hashed in place", AppUtils.hashPassword("1234"),
                PreferenceManager.getDefaultSharedPreferences(calc).getString("pwd", null));

        tap(calc, R.id.char9, R.id.char9, R.id.char9, R.id.char9, R.id.equal_btn);
        // A wrong code followed by equals starts nothing and leaves the calculator open.
        assertNull(shadowOf(calc).getNextStartedActivity());
        assertFalse(calc.isFinishing());

        tap(calc, R.id.reset_btn, R.id.char1, R.id.char2, R.id.char3, R.id.char4);
        // With this flag set, the right digits alone open nothing until equals is pressed.
        assertNull(shadowOf(calc).getNextStartedActivity());
        tap(calc, R.id.equal_btn);
        // getNextStartedActivity hands back the intent the calculator started. It is reused below
        // to build the home screen the way Android would.
        Intent vault = shadowOf(calc).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), vault.getComponent().getClassName());
        assertTrue(calc.isFinishing());

        MainActivity home = Robolectric.buildActivity(MainActivity.class, vault).setup().get();
        // containsAll passes whatever other texts the home screen shows, in any order.
        assertTrue(Screens.texts(home).containsAll(Arrays.asList(
                "Vault Home", "Images", "Videos", "Notes", "Music", "Documents", "Browser", "App Lock")));
    }

    private static void tap(Activity_Calc calc, int... ids) {
        for (int id : ids) {
            calc.findViewById(id).performClick();
        }
    }
}
