/*
 * Background service that watches the foreground app and puts a lock screen in front of packages
 * on the locked list. onCreate resolves the home launcher, registers a receiver for refresh, stop
 * and remove broadcasts, loads the list and starts a timer that runs AppCheckTask every 500 ms on
 * the timer thread. The list is a volatile static that is replaced whole, and awaitingHome records
 * that a lock screen was shown until the launcher comes to the front. While the screen is off the
 * list is reloaded once, and an empty list shuts the service down.
 */
package pe.talrolor.calculatorvault.applock;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import pe.talrolor.calculatorvault.AppLockManager;
import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.activity.ResetPassActivity;

public class MyService extends Service {
    /**
     * Read by the timer thread and replaced by receiver callbacks. It is always assigned a new
     * list and never edited in place.
     */
    public static volatile ArrayList<String> lockedPackages;
    public static int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Set after a lock screen is launched and cleared once the home launcher is seen in front.
     */
    private static boolean awaitingHome = false;
    String homePackage;
    SharedPreferences prefs;
    Timer timer;
    TimerTask checkTask;
    BroadcastReceiver eventReceiver;
    /**
     * True once shutDown has run, so onDestroy skips both unregistering and its broadcast.
     */
    boolean stoppedByUser;
    ActivityManager activityManager;
    PowerManager powerManager;
    UsageStatsManager usageStats;
    /**
     * Reset on each tick while the screen is on, so the screen-off branch reloads the list once
     * per screen-off period.
     */
    private boolean listLoaded;

    private void showPatternLock(String packageName) {
        Intent resetIntent = new Intent(getApplicationContext(), ResetPassActivity.class);
        resetIntent.putExtra("isFromReset", true);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 12345, so the
        // reset extra is always a fresh one.
        PendingIntent resetPatternIntent = PendingIntent.getActivity(getApplicationContext(), 12345, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent intent = new Intent(LockPatternActivity.ACTION_CHECK, null, getApplicationContext(), LockPatternActivity.class);
        intent.putExtra("packName", packageName);
        intent.putExtra("isStealthMode", prefs.getBoolean("stealthMode", false));
        intent.putExtra("isFromLock", true);
        // NEW_TASK is required to start an activity from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Handed to the lock screen under the forgot-pattern key.
        intent.putExtra(LockPatternActivity.ACTION_FORGOT_PATTERN, resetPatternIntent);
        getApplicationContext().startActivity(intent);
    }

    class AppCheckTask extends TimerTask {
        AppCheckTask() {
        }

        @TargetApi(20)
        public void run() {
            try {
                if (AppUtils.isScreenInteractive(powerManager)) {
                    listLoaded = false;
                    // Stays "" if the lookup throws. A null result skips the rest of the tick.
                    String lastPackage = "";
                    try {
                        lastPackage = AppUtils.getForegroundPackage(MyService.this.usageStats, getApplicationContext());
                    } catch (Exception e) {
                    }
                    if (lastPackage != null) {
                        // Back on the launcher after a lock: when "immediately" is set (default
                        // true) the list is reloaded, then the flag is cleared.
                        if (awaitingHome && lastPackage.equals(MyService.this.homePackage)) {
                            if (MyService.this.prefs.getBoolean("immediately", true)) {
                                MyService.lockedPackages = new AppLockManager(MyService.this.getApplicationContext()).getLockedPackages();
                            }
                            MyService.awaitingHome = false;
                        }
                        // The home launcher is never locked, even if it appears in the list.
                        if (!lastPackage.equals(MyService.this.homePackage) && MyService.lockedPackages.contains(lastPackage)) {
                            if (MyService.sdkVersion >= 23) {
                                // take the latest usage event of the last ten seconds
                                long time = System.currentTimeMillis();
                                UsageEvents events = usageStats.queryEvents(time - 10000, time);
                                UsageEvents.Event event = new UsageEvents.Event();
                                // The loop reuses one Event, so afterwards the object holds the
                                // newest event in the window. With no events its package name is
                                // null and the check below fails.
                                while (events.hasNextEvent()) {
                                    events.getNextEvent(event);
                                }
                                String currentPackage = event.getPackageName();
                                // Locks only when the newest event is this package moving to the
                                // foreground, so a package that stays in front without a fresh
                                // foreground event isn't locked again.
                                if (lastPackage.equals(currentPackage) && event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                                    // Recorded before the lock screen opens.
                                    MyService.lastLockedPackage = lastPackage;
                                    if (MyService.this.prefs.getBoolean("isPattern", false)) {
                                        showPatternLock(lastPackage);
                                    } else {
                                        Intent intent = new Intent(MyService.this.getApplicationContext(), AppLockActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        MyService.this.getApplicationContext().startActivity(intent);
                                    }
                                    MyService.awaitingHome = true;
                                }
                            } else {
                                // Without the usage-event check, a lock screen is launched on
                                // every tick that finds a locked package in front.
                                MyService.lastLockedPackage = lastPackage;
                                if (MyService.this.prefs.getBoolean("isPattern", false)) {
                                    showPatternLock(lastPackage);
                                } else {
                                    Intent intent = new Intent(MyService.this.getApplicationContext(), AppLockActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    MyService.this.getApplicationContext().startActivity(intent);
                                }
                                MyService.awaitingHome = true;
                            }
                        }
                    }
                } else if (!listLoaded) {
                    // The screen is off, so the list is reloaded once; listLoaded stays true until
                    // the screen is on again.
                    MyService.this.loadLockedPackages();
                }
            } catch (RuntimeException e) {
                // Catching here keeps the Timer alive, since an uncaught exception in a task would
                // end the timer thread.
                Log.e("CalSr_RuntimeErr:", e.toString() + " ");
            }
        }
    }

    private void removeLockedPackage(String pack) {
        // A changed copy replaces the list, so the timer thread never reads it mid-change.
        ArrayList<String> packages = new ArrayList<String>(lockedPackages);
        // Removing a package that isn't in the list leaves a copy with the same contents.
        packages.remove(pack);
        lockedPackages = packages;
    }

    private void shutDown() {
        // Set first so onDestroy, which stopSelf triggers, skips a second unregister.
        stoppedByUser = true;
        unregisterReceiver(eventReceiver);
        stopForeground(true);
        stopSelf();
    }

    class ServiceEventReceiver extends BroadcastReceiver {
        ServiceEventReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate admits only these three actions.
            if (intent.getAction().equals(AppUtils.ACTION_REFRESH_LIST)) {
                MyService.this.loadLockedPackages();
            } else if (intent.getAction().equals(AppUtils.ACTION_STOP_SELF)) {
                MyService.this.shutDown();
            } else if (intent.getAction().equals(AppUtils.ACTION_REMOVE_APP)) {
                MyService.this.removeLockedPackage(intent.getStringExtra("packName"));
            }
        }
    }

    public void loadLockedPackages() {
        AppLockManager lockManager = new AppLockManager(MyService.this.getApplicationContext());
        lockedPackages = lockManager.getLockedPackages();
        // An empty list stops the service, since there is nothing left to watch.
        if (lockedPackages.size() == 0) {
            shutDown();
        }
        // Set even when the service has just shut down above.
        listLoaded = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, not bound, so binding returns nothing.
        return null;
    }

    @Override
    public void onCreate() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        if (sdkVersion >= 21) {
            usageStats = (UsageStatsManager) getApplicationContext().getSystemService(USAGE_STATS_SERVICE);
        }
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // Package of the default launcher, used to detect returns to the home screen.
        homePackage = getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        eventReceiver = new ServiceEventReceiver();
        IntentFilter filter = new IntentFilter(AppUtils.ACTION_REFRESH_LIST);
        filter.addAction(AppUtils.ACTION_STOP_SELF);
        filter.addAction(AppUtils.ACTION_REMOVE_APP);
        // Registered before loadLockedPackages, because an empty list calls shutDown, which
        // unregisters this receiver.
        registerReceiver(eventReceiver, filter);
        loadLockedPackages();
        checkTask = new AppCheckTask();
        timer = new Timer();
        // Runs the first check after 500 ms, then again every 500 ms.
        timer.schedule(checkTask, 500, 500);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            timer.cancel();
            checkTask.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The service was destroyed without shutDown, for example by the system, so the receiver
        // is unregistered here and the "ph.unstoppable.service" action is broadcast.
        if (!stoppedByUser) {
            unregisterReceiver(eventReceiver);
            sendBroadcast(new Intent("ph.unstoppable.service"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    public boolean active = true;
    /**
     * Package that last triggered a lock screen, made public for other classes.
     */
    public static String lastLockedPackage;
}
