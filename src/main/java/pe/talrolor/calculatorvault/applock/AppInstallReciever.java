/*
 * Handles package install and removal broadcasts. The package name is cut from the intent's data
 * string by stripping everything up to the last colon, so "package:com.example.app" becomes
 * "com.example.app". Replace broadcasts are ignored entirely. On an install with the instaLock
 * preference on, a dialog activity for the new package opens one second later. On a removal that
 * is not part of an update, the package is removed through AppLockManager.
 */
package pe.talrolor.calculatorvault.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import pe.talrolor.calculatorvault.AppLockManager;

public class AppInstallReciever extends BroadcastReceiver {

    /**
     * Both fields are overwritten at the start of every onReceive call.
     */
    SharedPreferences preferences;
    String packageName;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        packageName = intent.getDataString();
        // replace removes every occurrence of the prefix text, not only the leading one.
        packageName = packageName.replace(packageName.substring(0, packageName.lastIndexOf(":") + 1), "");
        if (!intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && preferences.getBoolean("instaLock", false)) {

                if (packageName != null) {
                    // A Handler created with no arguments uses the calling thread's looper, so the
                    // runnable runs on the receiver's thread after 1000 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Bundle extras = intent.getExtras();
                            // Opens the dialog unless the install is flagged as replacing an
                            // existing package. Missing extras count as a fresh install.
                            if (extras == null || !(extras.containsKey(Intent.EXTRA_REPLACING)
                                    && extras.getBoolean(Intent.EXTRA_REPLACING))) {
                                Intent dialogIntent = new Intent(context, AddAppDialogActivity.class);
                                dialogIntent.putExtra("packName", packageName);
                                // NEW_TASK is required because a receiver context has no activity
                                // task. EXCLUDE_FROM_RECENTS keeps the dialog out of the recents
                                // list.
                                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                context.startActivity(dialogIntent);
                            }
                        }
                    }, 1000);
                }

            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) { //recieve uninstall event
                // When EXTRA_REPLACING is true the package is only being updated and stays
                // installed, so its lock entry is kept.
                if (packageName != null && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    AppLockManager manager = new AppLockManager(context);
                    boolean removed = manager.removeApp(packageName);
                    Log.d("main", "Removed " + removed);
                }
            }
        }
    }

}
