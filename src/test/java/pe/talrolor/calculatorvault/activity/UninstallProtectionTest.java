/*
 * Takes the uninstall protection screen through turning device admin on and off. The toggle starts
 * off. Turning it on passes through a confirm dialog and then asks Android to add MyAdmin as a
 * device admin. The user's consent is played on the shadow policy manager, and turning the toggle
 * off removes the admin. Every screen opened again is checked to show the current admin state.
 */
package pe.talrolor.calculatorvault.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.deviceadmin.MyAdmin;

/** Uninstall protection: the app asks Android to make MyAdmin a device admin, which blocks uninstalling it. */
@RunWith(RobolectricTestRunner.class)
public class UninstallProtectionTest {

    /**
     * Robolectric's device policy manager; its shadow lets the test mark the admin active.
     */
    private final DevicePolicyManager policies = (DevicePolicyManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
    /**
     * The component that must show up in the request's extra and in isAdminActive.
     */
    private final ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), MyAdmin.class);

    @After
    public void resetStatics() {
        // The settings screen and the night mode flag are static, so they are cleared after the
        // test.
        AppSettingActivity.instance = null;
        AppUtils.isNightMode = false;
    }

    @Test
    public void turningItOnMakesTheAppADeviceAdminAndTurningItOffRemovesTheAdmin() {
        AppSettingActivity settings = Robolectric.setupActivity(AppSettingActivity.class);
        settings.findViewById(R.id.rl_uninstall_protection).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        UninstallProtectionActivity screen = Robolectric.buildActivity(UninstallProtectionActivity.class, open).setup().get();
        // No admin is active yet, so the toggle starts unchecked.
        assertFalse(toggle(screen).isChecked());

        screen.findViewById(R.id.rlstart).performClick();
        // confirm_button comes from the SweetAlert library's resources, not the app's R. Idling
        // afterwards runs what the click posted.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The admin request is started for a result, and the returned record holds its intent.
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.intent.getAction());
        assertEquals(admin, ask.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // Android's consent screen: the user activates the app as a device admin.
        shadowOf(policies).setActiveAdmin(admin);
        // Delivers RESULT_OK as if the consent screen had returned. Together with the admin now
        // being active, this leaves the toggle checked.
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(toggle(screen).isChecked());

        // This screen is built without the settings intent, yet it still shows protection on
        // because the admin is active.
        UninstallProtectionActivity again = Robolectric.setupActivity(UninstallProtectionActivity.class);
        assertTrue("opened again, the screen shows protection on", toggle(again).isChecked());

        again.findViewById(R.id.rlstart).performClick();
        // Turning protection off unchecks the toggle straight away, and the policy manager no
        // longer reports the admin active.
        assertFalse(toggle(again).isChecked());
        assertFalse(policies.isAdminActive(admin));
        assertFalse("opened again, the screen shows protection off",
                toggle(Robolectric.setupActivity(UninstallProtectionActivity.class)).isChecked());
    }

    private static CompoundButton toggle(Activity screen) {
        return (CompoundButton) screen.findViewById(R.id.uninstall_toggle);
    }
}
