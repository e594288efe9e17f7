/*
 * Exercises the app lock against Robolectric's package manager. Before each test a chat app and a
 * home launcher are installed. The app list locks a package, and the accessibility watcher
 * WCDService starts the PIN or pattern screen when a locked package's window comes up. Only the
 * right PIN or pattern clears that screen. AsyncTask work goes to a paused executor that the tests
 * drain when they need the list loaded. WCDService, MyService, AppUtils and Activity_AppLists hold
 * static state, so resetStatics restores it after each test. The helpers are package-visible or
 * public so other tests can reuse them, as the settings test does with layOut.
 */
package pe.talrolor.calculatorvault.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import pe.talrolor.calculatorvault.AppLockManager;
import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.Screens;
import pe.talrolor.calculatorvault.adapter.AppEntry;
import pe.talrolor.calculatorvault.widget.MaterialLockView;

/**
 * The app lock as a user meets it: an app is locked in the list, the accessibility watcher sees it come to the
 * front and shows the PIN or pattern screen, and only the right PIN or pattern lets it through.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * The package the tests lock. installApp registers it, so it exists only in Robolectric's
     * package manager.
     */
    static final String CHAT = "com.example.chat";

    Application app;
    SharedPreferences prefs;
    /**
     * Holds every submitted task until runAll is called, so the list's background load runs only
     * when a test asks for it.
     */
    PausedExecutorService background = new PausedExecutorService();

    @Before
    public void installChatAndALauncher() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Sends AsyncTask work to the paused executor, so the test controls when the app list
        // finishes loading.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Chat answers a launcher intent and so appears among the launchable apps.
        installApp(CHAT, "Chat", Intent.CATEGORY_LAUNCHER);
        // Home answers the home intent; bringing its package to the front stands for the user
        // going home.
        installApp("com.example.home", "Home", Intent.CATEGORY_HOME);
    }

    @After
    public void resetStatics() {
        // shutdownNow drops any task still queued, so nothing left over runs in the next test.
        background.shutdownNow();
        // The watcher reads its locked list through static fields, so they are put back empty or
        // null here.
        WCDService.lockedApps = new java.util.ArrayList<String>();
        WCDService.lockedPackage = null;
        MyService.lastLockedPackage = null;
        MyService.lockedPackages = null;
        AppUtils.firstPattern = null;
        Activity_AppLists.instance = null;
    }

    @Test
    public void tappingAnAppInTheListLocksItAndLeavingTheListStartsTheWatcher() {
        prefs.edit().putBoolean("isFirstPattern", false).commit();
        ActivityController<Activity_AppLists> controller = Robolectric.buildActivity(Activity_AppLists.class).setup();
        // runAll runs the queued app-list load, and idling then delivers its result on the main
        // looper, so the adapter is filled before the list is read.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) controller.get().findViewById(R.id.listView1);
        // Gives the list a size so it creates its row views.
        layOut(list);

        int row = rowOf(list, CHAT);
        assertTrue(Screens.texts(controller.get()).contains("Chat"));
        // getChildAt counts only visible rows, so the child index is the adapter position minus
        // the first visible position. With Chat at row 3 and row 0 first on screen, child 3 is
        // clicked.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);

        // The click stored lock status 1 for Chat, the same value setLockStatus uses below to lock
        // an app.
        assertEquals(1, new AppLockManager(app).getLockStatus(CHAT));
        // Leaving the list by pausing it sets startApplock and starts MyService, and the start is
        // read back from the application's shadow.
        controller.pause();
        assertTrue(prefs.getBoolean("startApplock", false));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theFaceDownListenerListensOnlyWhileTheListIsInFront() {
        prefs.edit().putBoolean("isFirstPattern", false).putBoolean("faceDown", true).commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<Activity_AppLists> controller = Robolectric.buildActivity(Activity_AppLists.class).setup();
        // With faceDown set, the list registers one listener as soon as it is set up.
        assertEquals(1, shadowOf(sensors).getListeners().size());

        controller.pause();
        // Pausing removes the listener and resuming adds it back, so it is active only while the
        // list is in front.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        controller.resume();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        // Once the list is destroyed, no listener remains.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void thePinSetOnThePasscodeScreenUnlocksTheLockedAppAndAWrongOneDoesNot() {
        SetAppPasscodeActivity setup = Robolectric.setupActivity(SetAppPasscodeActivity.class);
        // The eight taps enter 1234 and then 5678 as its repeat. The mismatch shows Wrong Match
        // and keeps the screen open.
        tap(setup, R.id.r1, R.id.r2, R.id.r3, R.id.r4, R.id.r5, R.id.r6, R.id.r7, R.id.r8);
        assertTrue(Screens.texts(setup).contains("Wrong Match"));
        assertFalse(setup.isFinishing());
        // Entering 1234 again completes the setup and finishes with RESULT_OK.
        tap(setup, R.id.r1, R.id.r2, R.id.r3, R.id.r4);
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());

        // The lock screen is built from the intent the watcher started, and it shows the locked
        // app's label.
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, chatComesToTheFront()).setup().get();
        assertTrue(Screens.texts(lock).contains("Chat"));
        // 1243 has the right digits in the wrong order and is refused.
        tap(lock, R.id.r1, R.id.r2, R.id.r4, R.id.r3);
        assertTrue(Screens.texts(lock).contains("Wrong passcode, try again"));
        assertFalse(lock.isFinishing());

        tap(lock, R.id.r1, R.id.r2, R.id.r3, R.id.r4);
        assertTrue(lock.isFinishing());
        // WCDService.lockedApps is static, so the lock screen's change is visible here without
        // going through the watcher.
        assertFalse("Chat is let through until the list reloads", WCDService.lockedApps.contains(CHAT));
    }

    @Test
    public void thePatternDrawnTwiceOnTheCreateScreenUnlocksTheLockedAppAndAnotherDoesNot() {
        // The create action on the intent puts the screen in create mode. The same activity checks
        // a pattern when the watcher starts it.
        Intent create = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, app, LockPatternActivity.class);
        LockPatternActivity creator = Robolectric.buildActivity(LockPatternActivity.class, create).setup().get();
        // The pattern is drawn once and then again to confirm it, and the confirm button saves it.
        // isPattern set to true makes later checks use the pattern screen.
        draw(creator, 1, 4, 7, 8);
        draw(creator, 1, 4, 7, 8);
        creator.findViewById(R.id.confirm).performClick();
        assertTrue(creator.isFinishing());
        assertTrue(prefs.getBoolean("isPattern", false));

        Intent check = chatComesToTheFront();
        // With isPattern set, the watcher starts the pattern screen instead of the PIN screen.
        assertEquals(LockPatternActivity.class.getName(), check.getComponent().getClassName());
        LockPatternActivity lock = Robolectric.buildActivity(LockPatternActivity.class, check).setup().get();
        // 1 2 3 6 runs along the top row and then down the right column. It differs from the saved
        // 1 4 7 8, so Chat stays locked.
        draw(lock, 1, 2, 3, 6);
        assertTrue(Screens.texts(lock).contains("Wrong pattern, try again"));
        assertFalse(lock.isFinishing());
        assertTrue(WCDService.lockedApps.contains(CHAT));

        draw(lock, 1, 4, 7, 8);
        assertTrue(lock.isFinishing());
        assertFalse(WCDService.lockedApps.contains(CHAT));
    }

    @Test
    public void anUnlockedAppStaysOpenUntilTheUserGoesHomeThenLocksAgain() {
        // The PIN screen checks against this stored value, which is set here directly instead of
        // through the passcode setup screen.
        prefs.edit().putString("password", "1234").commit();
        new AppLockManager(app).setLockStatus(CHAT, 1);
        // One watcher is used throughout, so whatever it keeps between events carries from one
        // call to the next.
        WCDService watcher = connectedWatcher();

        Intent pin = comesToTheFront(watcher, CHAT);
        tap(Robolectric.buildActivity(AppLockActivity.class, pin).setup().get(), R.id.r1, R.id.r2, R.id.r3, R.id.r4);
        // The result is null because the watcher started nothing for Chat while it stayed open
        // after the unlock.
        assertNull("no lock while Chat stays open", comesToTheFront(watcher, CHAT));

        comesToTheFront(watcher, "com.example.home");
        // Going home first ends the unlocked state, so Chat's next appearance starts the PIN
        // screen again.
        assertEquals(AppLockActivity.class.getName(), comesToTheFront(watcher, CHAT).getComponent().getClassName());
    }

    @Test
    public void anUpdateKeepsTheAppLockedAndAnUninstallDropsIt() {
        AppLockManager locks = new AppLockManager(app);
        locks.setLockStatus(CHAT, 1);
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + CHAT));
        // A removal marked as replacing, as during an update, keeps lock status 1. The plain
        // removal below drops Chat from the locked packages.
        new AppInstallReciever().onReceive(app, new Intent(removed).putExtra(Intent.EXTRA_REPLACING, true));
        assertEquals(1, locks.getLockStatus(CHAT));

        new AppInstallReciever().onReceive(app, removed);
        assertFalse(locks.getLockedPackages().contains(CHAT));
    }

    /** Locks Chat, connects the accessibility watcher and brings Chat to the front: returns the lock screen it starts. */
    static Intent chatComesToTheFront() {
        // Static so other tests can get a lock screen intent for Chat in one call.
        new AppLockManager(RuntimeEnvironment.getApplication()).setLockStatus(CHAT, 1);
        return comesToTheFront(connectedWatcher(), CHAT);
    }

    static WCDService connectedWatcher() {
        // setupService creates the service. onServiceConnected is then called by hand, as the
        // system would call it on connecting the service.
        WCDService watcher = Robolectric.setupService(WCDService.class);
        watcher.onServiceConnected();
        return watcher;
    }

    /** The watcher sees the package's window come up: returns the activity it starts, if any. */
    static Intent comesToTheFront(WCDService watcher, String packageName) {
        // TYPE_WINDOW_STATE_CHANGED is the event type Android sends when a window such as an
        // activity comes to the front.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        watcher.onAccessibilityEvent(event);
        // Activities the service starts are recorded on the application's shadow; this returns
        // null if none was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void installApp(String packageName, String label, String category) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        // nonLocalizedLabel gives the app its name without needing resources.
        info.nonLocalizedLabel = label;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = info;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // installPackage makes the package known. addResolveInfoForIntent makes it answer a MAIN
        // intent with the given category, so queries for launcher or home activities find it.
        pm.installPackage(pkg);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = packageName;
        main.activityInfo.name = packageName + ".Main";
        main.activityInfo.applicationInfo = info;
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(category), main);
    }

    static int rowOf(ListView list, String packageName) {
        // Searches the adapter instead of the child views, so rows off screen are found too. A
        // missing package fails with an AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (packageName.equals(((AppEntry) list.getAdapter().getItem(i)).packageName)) {
                return i;
            }
        }
        throw new AssertionError(packageName + " is not listed");
    }

    public static void layOut(View view) {
        // Lays the view out at a fixed 720 x 1200, so its children get measured and positioned and
        // a list creates its row views.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1200);
    }

    static void tap(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    /** Drags a finger through the pattern's dots, numbered 1 to 9 row by row, on a 300 x 300 grid. */
    static void draw(LockPatternActivity activity, int... dots) {
        MaterialLockView grid = (MaterialLockView) activity.findViewById(R.id.patternView);
        // The grid is laid out at an exact 300 x 300, so every row and column is 100 pixels and
        // the dot centres fall at 50, 150 and 250.
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Dot 8 gives (8-1)%3=1, so x=150, and (8-1)/3=2, so y=250: the middle of the bottom
            // row.
            float x = 50 + (dots[i] - 1) % 3 * 100;
            float y = 50 + (dots[i] - 1) / 3 * 100;
            // The first dot presses down and each later dot moves, so the view sees one continuous
            // stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Every event shares the down time t, and its event time moves on by one millisecond
            // per dot.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            if (i == dots.length - 1) {
                // Lifting the finger at the last dot ends the stroke, so the view takes the
                // pattern as complete.
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }
}
