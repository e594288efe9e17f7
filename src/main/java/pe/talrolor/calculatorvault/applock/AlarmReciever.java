/*
 * When the alarm broadcast arrives, sets startApplock to true and isFrozen to false in the default
 * shared preferences. Unless isAccess is set, it then starts MyService and broadcasts the
 * refresh-list action.
 */
package pe.talrolor.calculatorvault.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pe.talrolor.calculatorvault.AppUtils;

public class AlarmReciever extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("startApplock", true);
        editor.putBoolean("isFrozen", false);
        // commit is synchronous, so both flags are stored before MyService is started or the
        // refresh broadcast goes out.
        editor.commit();
        if (!preferences.getBoolean("isAccess", false)) {
            context.startService(new Intent(context, MyService.class));
            context.sendBroadcast(new Intent(AppUtils.ACTION_REFRESH_LIST));
        }
    }
}
