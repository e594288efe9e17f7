/*
 * Accessibility service that watches window-state changes and, when a package in lockedApps comes
 * to the front, starts a lock screen over it. That lock screen is the pattern screen when the
 * isPattern preference is set and AppLockActivity otherwise. lastLockedPackage stops the same app
 * from being locked again while the user stays in it. It is reset on the home screen, on a
 * systemui window and on every reload of the list. onServiceConnected loads the preferences and
 * the list and registers a screen-off receiver that reloads the list; onDestroy unregisters that
 * receiver.
 */
package pe.talrolor.calculatorvault.applock;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;

import pe.talrolor.calculatorvault.AppLockManager;
import pe.talrolor.calculatorvault.activity.ResetPassActivity;

public class WCDService extends AccessibilityService {

    /**
     * Static and shared. reloadLockedApps replaces the list object rather than changing it, so a
     * reference held elsewhere keeps the old contents.
     */
    public static ArrayList<String> lockedApps = new ArrayList<String>();
    /**
     * Set to the package being locked just before a lock screen is started.
     */
    public static String lockedPackage;
    /**
     * An empty value means no app is marked as just unlocked, so the next locked app to appear
     * triggers a lock screen.
     */
    String lastLockedPackage = "";
    SharedPreferences prefs;
    ScreenOffReceiver screenOffReceiver;

    private String homePackage = "";

    /**
     * Starts LockPatternActivity in check mode for pkgName. It passes the stealthMode preference
     * and, as the forgot-pattern action, a PendingIntent that opens ResetPassActivity with
     * isFromReset. FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a service context
     * rather than an activity.
     */
    private void launchPatternLock(String pkgName) {
        Intent resetIntent = new Intent(getApplicationContext(), ResetPassActivity.class);
        resetIntent.putExtra("isFromReset", true);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code, so the
        // one passed on is always built fresh.
        PendingIntent resetPatternIntent = PendingIntent.getActivity(getApplicationContext(), 12345, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent intent = new Intent(LockPatternActivity.ACTION_CHECK, null, getApplicationContext(), LockPatternActivity.class);
        intent.putExtra("packName", pkgName);
        intent.putExtra("isStealthMode", prefs.getBoolean("stealthMode", false));
        intent.putExtra("isFromLock", true);
        intent.putExtra("fromAccess", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(LockPatternActivity.ACTION_FORGOT_PATTERN, resetPatternIntent);
        getApplicationContext().startActivity(intent);
    }

    /**
     * Also clears lastLockedPackage, so after a reload every locked app asks again, even one that
     * was just unlocked.
     */
    public void reloadLockedApps() {
        AppLockManager lockManager = new AppLockManager(getApplicationContext());
        lockedApps = lockManager.getLockedApps();
        lastLockedPackage = "";
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            final String pkgName = event.getPackageName() != null ? event.getPackageName().toString() : null;
            if (pkgName != null) {
                // The lock screens belong to this package, so returning here stops them from
                // resetting lastLockedPackage or locking themselves.
                if (pkgName.equals(this.getPackageName())) {
                    return;
                }
                if (prefs.getBoolean("isFrozen", false)) return;
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // The default home app is resolved again on every event, so a change of launcher
                // takes effect at once.
                final ResolveInfo res = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                homePackage = res.activityInfo.packageName;
                if (pkgName.equals(homePackage)) {
                    lastLockedPackage = "";
                    // With the immediately preference on (default true), reaching the home screen
                    // reloads the list and locks apps again right away. Otherwise they stay
                    // unlocked until the screen turns off or another reload happens.
                    if (prefs.getBoolean("immediately", true)) {
                        reloadLockedApps();
                    }
                } else {
                    // A window from any package whose name contains "systemui" also resets
                    // lastLockedPackage, so returning to the locked app afterwards asks again.
                    if (pkgName.contains("systemui")) {
                        lastLockedPackage = "";
                    }
                    // Example: with com.a locked and lastLockedPackage empty, opening com.a starts
                    // a lock screen and records com.a. Further com.a windows do nothing until
                    // something resets lastLockedPackage.
                    if (lockedApps.contains(pkgName) && !lastLockedPackage.equals(pkgName)) {
                        lockedPackage = pkgName;
                        lastLockedPackage = pkgName;
                        if (prefs.getBoolean("isPattern", false)) {
                            launchPatternLock(pkgName);
                        } else {
                            Intent pinIntent = new Intent(getApplicationContext(), AppLockActivity.class);
                            pinIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            pinIntent.putExtra("fromAccess", true);
                            getApplicationContext().startActivity(pinIntent);
                        }
                        return;
                    }
                }

            }
        }
    }

    @Override
    public void onDestroy() {
        // Starts MyService before shutting down. Unregistering is wrapped in a try because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        getApplicationContext().startService(new Intent(getApplicationContext(), MyService.class));
        try {
            if (screenOffReceiver != null) {
                getApplicationContext().unregisterReceiver(screenOffReceiver);
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
        Log.i("CurrentActivity", "Service interrupt");
    }

    @TargetApi(16)
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        reloadLockedApps();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Subscribes only to window-state changes, the only event type onAccessibilityEvent acts
        // on.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        if (Build.VERSION.SDK_INT >= 16)
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        setServiceInfo(info);
        // On screen off the receiver reloads the list, which also clears lastLockedPackage, so
        // every locked app asks again once the screen is back on.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new ScreenOffReceiver();
        getApplicationContext().registerReceiver(screenOffReceiver, filter);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    class ScreenOffReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                reloadLockedApps();
            }
        }
    }
}
