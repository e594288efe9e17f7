/*
 * Broadcast receiver that acts only while the wifi or bluetooth lock preference is on: when the
 * radio is switched on, it turns the radio back off and shows a lock screen. State lives in the
 * default SharedPreferences. wifiDisabled and btDisabled record that the radio went off, and
 * isPattern chooses between the pattern screen from launchLockScreen and AppLockActivity. Each
 * radio check runs one second later through a Handler, and the lock screen opens only if the radio
 * is still off by then.
 */
package pe.talrolor.calculatorvault;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import pe.talrolor.calculatorvault.activity.ResetPassActivity;
import pe.talrolor.calculatorvault.applock.AppLockActivity;
import pe.talrolor.calculatorvault.applock.LockPatternActivity;

public class WifiBluetoothReceiver extends BroadcastReceiver {
    String tag = getClass().getSimpleName();
    /**
     * Replaced on every onReceive, then read later by launchLockScreen and the delayed runnables.
     */
    private Context context;

    /**
     * Starts LockPatternActivity in check mode for packName; "com.wifi" adds the wifiLock extra
     * and any other name adds btLock.
     */
    private void launchLockScreen(final SharedPreferences preferences, final String packName) {
        Intent resetIntent = new Intent(context,
                ResetPassActivity.class);
        resetIntent.putExtra("isFromReset", true);
        // The pending intent opens ResetPassActivity with isFromReset and is passed to the pattern
        // screen under ACTION_FORGOT_PATTERN. With the fixed request code 12345 and
        // FLAG_UPDATE_CURRENT, a repeat call updates the same pending intent's extras instead of
        // creating another.
        PendingIntent resetPendingIntent = PendingIntent.getActivity(context,
                12345, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent intent = new Intent(
                LockPatternActivity.ACTION_CHECK, null, context,
                LockPatternActivity.class);
        intent.putExtra("packName", packName);
        intent.putExtra("isStealthMode", preferences.getBoolean("stealthMode", false));
        intent.putExtra("isFromLock", true);
        if (packName.equals("com.wifi")) {
            intent.putExtra("wifiLock", true);
        } else {
            intent.putExtra("btLock", true);
        }

        // NEW_TASK is required because the activity is started from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(LockPatternActivity.ACTION_FORGOT_PATTERN,
                resetPendingIntent);
        context.getApplicationContext().startActivity(intent);

    }

    @Override
    public void onReceive(Context ctx, Intent broadcast) {
        this.context = ctx;
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        // Both lock flags default to false, so no broadcast has any effect until one of them is
        // enabled.
        boolean isWifiLock = preferences.getBoolean("wifiLock", false);
        boolean isBTLock = preferences.getBoolean("btLock", false);
        if (broadcast.getAction().equalsIgnoreCase(
                WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            if (isWifiLock) {
                // WIFI_STATE_UNKNOWN is the fallback for a missing extra and matches no case, so
                // such a broadcast does nothing.
                int wifiState = broadcast.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        // commit writes synchronously, so the flag is stored before any later
                        // broadcast reads it.
                        editor.putBoolean("wifiDisabled", true).commit();
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        final WifiManager wifiManager = (WifiManager) context
                                .getSystemService(Context.WIFI_SERVICE);
                        // Defaulting to true treats a missing record as disabled, so the first
                        // enable after the lock is switched on is also blocked.
                        final boolean isDisabled = preferences.getBoolean(
                                "wifiDisabled", true);
                        if (isDisabled) {
                            wifiManager.setWifiEnabled(false);
                            // new Handler() binds to the calling thread's looper, which for
                            // onReceive is the main thread, so the check runs there one second
                            // later.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    boolean isWifiEnabled = wifiManager
                                            .isWifiEnabled();
                                    if (!isWifiEnabled) {
                                        boolean isPattern = preferences
                                                .getBoolean("isPattern", false);
                                        // isPattern routes to LockPatternActivity through
                                        // launchLockScreen; otherwise AppLockActivity opens with
                                        // the wifiLock extra.
                                        if (isPattern) {
                                            launchLockScreen(preferences,
                                                    "com.wifi");
                                        } else {
                                            Intent intent = new Intent(context,
                                                    AppLockActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtra("wifiLock", true);
                                            context.getApplicationContext()
                                                    .startActivity(intent);
                                        }
                                    }
                                }
                            }, 1000);

                        }
                        break;
                }
            }
        } else if (broadcast.getAction().equalsIgnoreCase(
                BluetoothAdapter.ACTION_STATE_CHANGED)) {
            if (isBTLock) {
                // ERROR is the fallback for a missing extra and matches no case, so such a
                // broadcast is ignored.
                final int state = broadcast.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    // Unlike the wifi path, the flag is set as bluetooth starts turning off, not
                    // once it is fully off.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        editor.putBoolean("btDisabled", true).commit();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        final boolean isBluetoothDisabled = preferences.getBoolean("btDisabled", true);
                        // The delayed check below is posted whether or not disable was called. If
                        // the adapter still reports off after one second, the lock screen opens.
                        if (isBluetoothDisabled) {
                            adapter.disable();
                        }
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                boolean isBluetoothEnabled = adapter.isEnabled();
                                if (!isBluetoothEnabled) {
                                    boolean isPattern = preferences
                                            .getBoolean("isPattern", false);
                                    if (isPattern) {
                                        launchLockScreen(preferences,
                                                "com.bt");
                                    } else {
                                        Intent intent = new Intent(context,
                                                AppLockActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("btLock", true);
                                        context.getApplicationContext()
                                                .startActivity(intent);
                                    }
                                }
                            }
                        }, 1000);
                        // btDisabled is stored as true again right after the check is posted,
                        // before the one-second delay ends.
                        editor.putBoolean("btDisabled", true).commit();
                        break;
                }
            }
        }
    }
}
