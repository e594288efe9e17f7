/*
 * Drives the vault's settings screens as a user would: recovering a forgotten password with the
 * security answer, changing the password, setting a recovery e-mail, picking an app for the
 * face-down action, and turning the face-down sensor listener on and off. The tests share the
 * default shared preferences. Each reaches a sub-screen by clicking a settings row and building
 * the activity from the intent Robolectric recorded. AppSettingActivity and ResetPassActivity keep
 * static instances and AppUtils keeps a static night mode flag, so resetStatics clears them after
 * every test and one test's screens do not carry into the next.
 */
package pe.talrolor.calculatorvault.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.Screens;
import pe.talrolor.calculatorvault.applock.AppLockTest;

/** Vault settings: forgotten password, changing the password and the recovery e-mail. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit creates a fresh instance for each test method, so this handle belongs to that test's
     * application.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void resetStatics() {
        AppSettingActivity.instance = null;
        ResetPassActivity.instance = null;
        AppUtils.isNightMode = false;
    }

    @Test
    public void forgottenPasswordIsResetWithTheSecurityAnswerAndTheNewOneOpensTheVault() {
        // The password is stored plain; the calculator hashes it in place when it starts.
        prefs.edit().putString("pwd", "1234").putBoolean("IsNeedEqual", true)
                .putString("que", "First pet?").putString("ans", "Rex").commit();
        Activity_Calc calc = Robolectric.setupActivity(Activity_Calc.class);
        // For the stored code 1234, the sequence 1 1 2 2 3 3 4 4 followed by equals starts
        // ResetPassActivity instead of the vault.
        tap(calc, R.id.char1, R.id.char1, R.id.char2, R.id.char2, R.id.char3, R.id.char3, R.id.char4, R.id.char4,
                R.id.equal_btn);
        Intent next = shadowOf(calc).getNextStartedActivity();
        assertEquals(ResetPassActivity.class.getName(), next.getComponent().getClassName());

        ResetPassActivity reset = Robolectric.buildActivity(ResetPassActivity.class, next).setup().get();
        // The stored question is shown as text on the reset screen.
        assertTrue(Screens.texts(reset).contains("First pet?"));
        View newPwdRows = reset.findViewById(R.id.llNewPwd);

        // answer sets the field, clicks save and idles the main looper, so the toast and the
        // visibility change have already happened before the asserts run.
        answer(reset, R.id.et_ans, "Max");
        assertEquals("Incorrect Answer!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, newPwdRows.getVisibility());

        answer(reset, R.id.et_ans, "rex");   // the answer is compared ignoring case
        // The new-password rows become visible only after a correct answer.
        assertEquals(View.VISIBLE, newPwdRows.getVisibility());
        ((EditText) reset.findViewById(R.id.new_pwd)).setText("5678");
        ((EditText) reset.findViewById(R.id.repeat_pwd)).setText("5678");
        reset.findViewById(R.id.save_btn).performClick();
        // The new password replaces the old value and is stored hashed.
        assertEquals(AppUtils.hashPassword("5678"), prefs.getString("pwd", null));
        // the reset screen closes to the launcher's home screen
        Intent home = shadowOf(reset).getNextStartedActivity();
        // Only the home category is checked, not which activity resolves it.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(reset.isFinishing());

        // A fresh calculator takes the new code followed by equals and reaches the vault, which
        // proves the reset took effect.
        Activity_Calc again = Robolectric.setupActivity(Activity_Calc.class);
        tap(again, R.id.char5, R.id.char6, R.id.char7, R.id.char8, R.id.equal_btn);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePasswordFromSettingsNeedsTheOldPassword() {
        // The stored value is already a hash, so the old-password check compares against the hash
        // of what is typed.
        prefs.edit().putString("pwd", AppUtils.hashPassword("1234")).commit();
        AppSettingActivity settings = Robolectric.setupActivity(AppSettingActivity.class);
        settings.findViewById(R.id.rl_changePassword).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        ChangePasscodeActivity change = Robolectric.buildActivity(ChangePasscodeActivity.class, next).setup().get();

        // fill sets all three fields and then clicks save once. Every call works on the same
        // screen.
        fill(change, "9999", "5678", "5678");
        assertEquals("Old password is wrong", ShadowToast.getTextOfLatestToast());
        assertEquals(AppUtils.hashPassword("1234"), prefs.getString("pwd", null));
        // A wrong old password leaves the stored hash unchanged and keeps the screen open for
        // another try.
        assertFalse(change.isFinishing());

        fill(change, "1234", "5678", "5679");
        assertEquals("Both passwords did not match.", ShadowToast.getTextOfLatestToast());
        // New passwords that do not match also leave the stored value untouched.
        assertEquals(AppUtils.hashPassword("1234"), prefs.getString("pwd", null));

        fill(change, "1234", "5678", "5678");
        assertEquals(AppUtils.hashPassword("5678"), prefs.getString("pwd", null));
        // Only the right old password together with a matching pair replaces the hash and closes
        // the screen.
        assertTrue(change.isFinishing());
    }

    @Test
    public void recoveryEmailIsValidatedSavedAndShownInSettings() {
        AppSettingActivity settings = Robolectric.setupActivity(AppSettingActivity.class);
        settings.findViewById(R.id.rl_recovery).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        SetEmailActivity email = Robolectric.buildActivity(SetEmailActivity.class, next).setup().get();

        answer(email, R.id.et_email, "not-an-address");
        // An invalid address stores nothing and keeps the screen open.
        assertNull(prefs.getString("regEmail", null));
        assertFalse(email.isFinishing());

        answer(email, R.id.et_email, " me@example.org ");
        // Spaces around the address are trimmed before it is saved, and the screen reports
        // RESULT_OK.
        assertEquals("me@example.org", prefs.getString("regEmail", null));
        assertEquals(Activity.RESULT_OK, shadowOf(email).getResultCode());
        assertTrue(email.isFinishing());

        // receiveResult hands the e-mail screen's result back to settings as Android would, and
        // settings then shows the address.
        shadowOf(settings).receiveResult(next, shadowOf(email).getResultCode(), shadowOf(email).getResultIntent());
        assertEquals("me@example.org", ((TextView) settings.findViewById(R.id.textView5)).getText().toString());
    }

    @Test
    public void openAppAsTheFaceDownActionListsTheLaunchableAppsAndSavesThePick() {
        AppSettingActivity settings = Robolectric.setupActivity(AppSettingActivity.class);
        settings.findViewById(R.id.rlFaceDownAction).performClick();
        // Runs what the click posted, so the action dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing item 1 opens a second dialog whose lvApp list shows apps to pick from.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ListView apps = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvApp);
        // A ListView creates its row views only when it is laid out, so it needs a size before
        // getChildAt can return anything.
        AppLockTest.layOut(apps);
        // The first row is the app itself, labelled Calculator Vault.
        assertEquals("Calculator Vault", ((TextView) apps.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        // The pick is saved as a package name, and the settings row's text ends with the chosen
        // app's label.
        assertEquals(settings.getPackageName(), prefs.getString("Package_Name", null));
        assertTrue(((TextView) settings.findViewById(R.id.tvFDAction)).getText().toString().endsWith("Calculator Vault"));
    }

    @Test
    public void faceDownListensOnlyWhileSwitchedOnAndTheScreenIsShown() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer with the shadow sensor manager, so the screen has a sensor to
        // listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The controller is kept so the same activity can be paused, stopped, restarted and
        // resumed.
        ActivityController<AppSettingActivity> screen = Robolectric.buildActivity(AppSettingActivity.class).setup();
        View faceDown = screen.get().findViewById(R.id.rlFaceDown);

        faceDown.performClick();
        assertTrue(prefs.getBoolean("faceDown", false));
        // Turning the switch on saves the flag and registers exactly one listener.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        screen.pause().stop();
        assertTrue("stopped, the screen stops listening", shadowOf(sensors).getListeners().isEmpty());
        // Back in front with the switch still on, the screen registers its listener again.
        screen.restart().resume();
        assertEquals(1, shadowOf(sensors).getListeners().size());

        faceDown.performClick();
        assertFalse(prefs.getBoolean("faceDown", true));
        // Turning the switch off unregisters the listener at once, and the later pause, stop,
        // restart and resume do not register it again.
        assertTrue("switched off, the screen stops listening", shadowOf(sensors).getListeners().isEmpty());
        screen.pause().stop().restart().resume();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /**
     * Used by both the reset and the e-mail screens, which each have a save_btn.
     */
    private static void answer(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(R.id.save_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fill(ChangePasscodeActivity change, String old, String pwd, String repeat) {
        ((EditText) change.findViewById(R.id.old_pwd)).setText(old);
        ((EditText) change.findViewById(R.id.new_pwd)).setText(pwd);
        ((EditText) change.findViewById(R.id.repeat_pwd)).setText(repeat);
        change.findViewById(R.id.save_btn).performClick();
    }

    private static void tap(Activity_Calc calc, int... ids) {
        for (int id : ids) {
            calc.findViewById(id).performClick();
        }
    }
}
