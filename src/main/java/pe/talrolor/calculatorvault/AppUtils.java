/*
 * Collects static helpers and a few static fields that the vault, lock and settings screens share:
 * the screen size, the night-mode flag and a first pattern are set by some screens and read by
 * others. The leave lock in closeVaultOnLeave ties several helpers together. After a one-second
 * delay it asks isPhoneRinging, getForegroundPackageName and isScreenInteractive whether the user
 * has left, and then finishes the settings and main screens through their static instances. The
 * other helpers check system permissions and settings, hash the vault password, decode images at a
 * reduced sample size and show the small choice dialogs of the lock screens.
 */
package pe.talrolor.calculatorvault;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pe.talrolor.calculatorvault.activity.Activity_Calc;
import pe.talrolor.calculatorvault.activity.AppSettingActivity;
import pe.talrolor.calculatorvault.activity.MainActivity;
import pe.talrolor.calculatorvault.applock.Activity_AppLists;
import pe.talrolor.calculatorvault.applock.Activity_AppLockSettings;
import pe.talrolor.calculatorvault.applock.WCDService;
import pe.talrolor.calculatorvault.audiobrowser.AudioBrowserFragment;

/**
 * Static helpers shared by the vault, app-lock and settings screens.
 */
public class AppUtils {

    // Broadcast actions received by MyService.ServiceEventReceiver.
    public static final String ACTION_REFRESH_LIST = "pe.talrolor.calculatorvault.action.REFRESH_LIST";
    public static final String ACTION_STOP_SELF = "pe.talrolor.calculatorvault.action.STOP_SELF";
    public static final String ACTION_REMOVE_APP = "pe.talrolor.calculatorvault.action.REMOVE_APP";

    // Screen width in pixels (set by HomeFragment and BackGroundsActivity).
    public static int screenWidth;
    // Screen height in pixels.
    public static int screenHeight;
    // Mirror of the "isNightMode" preference.
    public static boolean isNightMode;
    // Holds the first drawn pattern while LockPatternActivity asks for it again.
    public static String firstPattern;

    /**
     * The lock on leave of a settings screen, as the other vault screens have it: a second after it
     * stops, a ringing call or another app in front closes it with the settings and the vault, and so
     * does a screen turned off, after starting the calculator that shows on return.
     */
    public static void closeVaultOnLeave(final Activity screen, final TelephonyManager telephonyManager,
                                         final PowerManager powerManager) {
        // Without a telephony service no timer is scheduled, so the screen is never closed on
        // leave.
        if (telephonyManager == null) {
            return;
        }
        // A new Timer runs the check once on its own background thread, and the cancel at the end
        // of run lets that thread end.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // getForegroundPackageName falls back to "" instead of null, so equals cannot
                    // throw here. An empty result counts as another app in front and closes the
                    // vault.
                    if (isPhoneRinging(telephonyManager) || !getForegroundPackageName(screen.getApplicationContext()).equals(screen.getPackageName())) {
                        closeVault(screen);
                    }
                    // This test does not depend on the first one. A screen already closed above
                    // can still start the calculator and be finished again if the display has gone
                    // off.
                    if (!isScreenInteractive(powerManager)) {
                        screen.startActivity(new Intent(screen.getApplicationContext(), Activity_Calc.class));
                        closeVault(screen);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This line also runs after an Exception, because the catch only logs it, so the
                // timer thread stops after its one run.
                timer.cancel();
            }
        }, 1000);
    }

    /**
     * Finishes the given screen, then the settings and main screens through their static instance
     * fields; an instance that is null is skipped.
     */
    private static void closeVault(Activity screen) {
        screen.finish();
        if (AppSettingActivity.instance != null)
            AppSettingActivity.instance.finish();
        if (MainActivity.instance != null)
            MainActivity.instance.finish();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that counts as not
        // connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isPhoneRinging(TelephonyManager telephonyManager) {
        return telephonyManager != null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING;
    }

    /**
     * The package of the app in front, or "" when it cannot be told. Only this app's own processes
     * are visible, so the result is this package while one of its screens is in front.
     */
    public static String getForegroundPackageName(Context context) {
        // The first step scans the running processes and takes the first one marked
        // IMPORTANCE_FOREGROUND.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // The process's first package name is used; its process name is the fallback
                    // when it lists no packages.
                    if (process.pkgList != null && process.pkgList.length > 0) {
                        return process.pkgList[0];
                    }
                    if (process.processName != null) {
                        return process.processName;
                    }
                }
            }
        }
        // The second step, on API 22 and later only, reads usage events. A null there (no usage
        // access, or no move to the foreground in the last minute) leads on to the empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            String pkg = getForegroundPackage(usageStats, context);
            if (pkg != null) {
                return pkg;
            }
        }
        return "";
    }

    /**
     * The last package moved to the foreground in the usage events of the last minute, or null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static String getForegroundPackage(UsageStatsManager usageStats, Context context) {
        if (usageStats == null) {
            return null;
        }
        // The query window is the last 60000 ms. An app brought to the front before that, with no
        // switch since, is not found, and null is returned.
        long time = System.currentTimeMillis();
        UsageEvents events = usageStats.queryEvents(time - 60000, time);
        if (events == null) {
            return null;
        }
        String lastPackage = null;
        // One Event object is reused for every getNextEvent call, which fills it in place.
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            // Later events overwrite earlier ones, so the result is the most recent
            // MOVE_TO_FOREGROUND; for the events A, B, A it is A.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                lastPackage = event.getPackageName();
            }
        }
        return lastPackage;
    }

    @SuppressWarnings("deprecation")
    public static boolean isScreenInteractive(PowerManager powerManager) {
        // isInteractive exists from API 20 on; older releases use isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isInteractive();
        }
        return powerManager.isScreenOn();
    }

    public static void launchApp(Context context, PackageManager packageManager, String packageName) {
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage returns null for a package with no launcher entry, and then
        // nothing is started.
        if (intent != null) {
            // NEW_TASK lets the intent start from a context that is not an Activity, such as a
            // service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void setVisibleIfNightMode(View view) {
        if (view != null) {
            view.setVisibility(isNightMode ? View.VISIBLE : View.GONE);
        }
    }

    public static void applyNightMode(View view) {
        setVisibleIfNightMode(view);
    }

    public static void loadNightModePreference(Context context) {
        isNightMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNightMode", false);
    }

    /**
     * With enabled, refreshes isNightMode from the saved setting (off until the user turns it on);
     * without, turns it off. Nothing is saved.
     */
    public static void setNightMode(Context context, boolean enabled) {
        isNightMode = enabled && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNightMode", false);
    }

    public static void showForgetPasswordHint(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Forgot password?")
                .setMessage("On the calculator, type 11223344 and then press \"=\" to reset your password with your security question.")
                .setPositiveButton("OK", null)
                .show();
    }

    /** The vault password "pwd" is saved as this: the SHA-256 of the typed text, in hex. */
    public static String hashPassword(String password) {
        try {
            // BigInteger drops the leading zero bits of the 32-byte digest, so "%064x" pads the
            // hex back to a fixed 64 digits; a digest beginning with byte 0x0a would otherwise
            // print only 63. The checked encoding exception is rethrown unchecked.
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The same sample size rule the audio locker's thumbnails use. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return AudioBrowserFragment.calculateInSampleSize(options, reqWidth, reqHeight);
    }

    public static Bitmap decodeSampledBitmapFromAssets(Context context, String assetPath, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass has inJustDecodeBounds set, so it only reads the image size into
            // outWidth and outHeight and decodes no pixels.
            options.inJustDecodeBounds = true;
            InputStream in = context.getAssets().open(assetPath);
            BitmapFactory.decodeStream(in, null, options);
            // The asset stream is closed and opened again, because the first decode has already
            // read through it.
            in.close();
            // The sample size is worked out from the measured size and the requested size before
            // the real decode runs.
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            in = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            // Any failure, such as a missing asset, gives null to the caller instead of an
            // exception.
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The same two-pass decode as the asset version, but by path, so no stream has to be
        // reopened. A file that cannot be read makes decodeFile return null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // The app-op is checked for this app's own uid and package. checkOpNoThrow reports a
        // problem as a mode rather than throwing.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        // Only MODE_ALLOWED counts as granted; MODE_DEFAULT and MODE_IGNORED both give false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static void showPermissionDialog(final Activity_AppLists activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Usage access")
                .setMessage("To lock apps, allow usage access for this app on the next screen.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.openUsageAccessSettings();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static void showLockTypeDialog(final Activity_AppLockSettings activity) {
        // The preselected row is 1 when the activity reports a pattern lock and 0 otherwise, in
        // the same order as the two items.
        new AlertDialog.Builder(activity)
                .setTitle("Lock type")
                .setSingleChoiceItems(new String[]{"Passcode", "Pattern"}, activity.isPatternLock() ? 1 : 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog has no confirm button, so one tap both picks a row
                                // and closes the dialog before the chosen setup screen starts.
                                dialog.dismiss();
                                if (which == 1) {
                                    activity.startPatternSetup();
                                } else {
                                    activity.startPasscodeSetup();
                                }
                            }
                        })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static boolean isAccessibilityServiceEnabled(Context context) {
        // The secure setting lists the enabled services as flattened component names joined by
        // ':'. A null value means none are enabled.
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            return false;
        }
        // The component is built from this app's context, so only this app's WCDService entry
        // matches.
        ComponentName service = new ComponentName(context, WCDService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        while (splitter.hasNext()) {
            // unflattenFromString returns null for a malformed entry, and equals with null is
            // false, so such entries are passed over.
            ComponentName name = ComponentName.unflattenFromString(splitter.next());
            if (service.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
