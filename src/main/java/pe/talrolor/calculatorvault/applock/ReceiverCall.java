/*
 * Broadcast receiver that starts MyService when the app lock option is on and the app's
 * accessibility service isn't enabled, and otherwise does nothing.
 */
package pe.talrolor.calculatorvault.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import pe.talrolor.calculatorvault.AppUtils;

public class ReceiverCall extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to false, so with no stored choice the service isn't started.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("startApplock", false)) {
            if (!AppUtils.isAccessibilityServiceEnabled(context)) {
                context.startService(new Intent(context, MyService.class));
            }
        }
    }
}
