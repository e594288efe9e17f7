/*
 * Reacts to Android's device-admin callbacks by showing a short toast for each event. Only
 * enabling and disabling change stored state: they set the "uninstall" flag to true or false. Each
 * callback that writes first calls initPreferences, because the prefs and editor fields are null
 * until it runs.
 */
package pe.talrolor.calculatorvault.deviceadmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import pe.talrolor.calculatorvault.R;

/**
 * Receives device-admin callbacks. While the app is an active admin, Android blocks uninstalling
 * it, which this code reports as "uninstall protection". The result is recorded in the default
 * shared preferences under "uninstall", the preference the uninstall-protection screen shows.
 */
public class MyAdmin extends DeviceAdminReceiver {
    static String passwordQualityKey = "password_quality";
    static String passwordLengthKey = "password_length";
    static String maxFailedPwKey = "max_failed_pw";
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    /**
     * Loads the default shared preferences and opens a fresh editor for the write that follows.
     */
    void initPreferences(Context ctxt) {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
        editor = prefs.edit();
    }

    void showToast(Context context, CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // Android shows this text in the confirmation dialog before it lets the user deactivate
        // the admin.
        return "By disabling uninstall protected cause less secure "+context.getString(R.string.app_name);
    }
    @Override
    public void onDisabled(Context ctxt, Intent intent) {
        showToast(ctxt, "Device Admin: disabled");
        initPreferences(ctxt);
        // commit writes synchronously, so the false flag is stored before the callback returns.
        editor.putBoolean("uninstall", false).commit();


    }

    @Override
    public void onEnabled(Context ctxt, Intent intent) {
        showToast(ctxt, "Uninstall Protection Enabled!");

        initPreferences(ctxt);
        // Setting true here makes the uninstall preference show protection as on.
        editor.putBoolean("uninstall", true).commit();
    }

    @Override
    public void onPasswordChanged(Context ctxt, Intent intent) {
        showToast(ctxt, "Device Admin: pw changed");
        initPreferences(ctxt);
    }

    @Override
    public void onPasswordFailed(Context ctxt, Intent intent) {
        showToast(ctxt, "Device Admin: pw failed");
        initPreferences(ctxt);

    }

    @Override
    public void onPasswordSucceeded(Context ctxt, Intent intent) {
        showToast(ctxt, "Device Admin: pw succeeded");
        initPreferences(ctxt);
    }
}
