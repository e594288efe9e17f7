package pe.talrolor.calculatorvault;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

/**
 * Persistent store of package name to lock status: 1 means locked, 0 means not locked. It keeps
 * one private preferences file, so any Context on any thread (services, receivers, activities)
 * sees the same values. The pseudo-packages "com.wifi" and "com.bt" are stored like any other.
 */
public class AppLockManager {
    private static final String STORE_NAME = "locked_apps";
    private final SharedPreferences store;

    public AppLockManager(Context context) {
        // The application context keeps the store from holding on to whichever screen or service
        // made this manager.
        store = context.getApplicationContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Adds the package with the given status only if it is not stored yet; an existing row keeps
     * its status.
     */
    public void addApp(String pkg, int status) {
        if (!store.contains(pkg)) {
            // commit() returns only after the file is written, so a caller that reads right after
            // sees the new row.
            store.edit().putInt(pkg, status).commit();
        }
    }

    /**
     * Another name for addApp.
     */
    public void addPackage(String pkg, int status) {
        addApp(pkg, status);
    }

    /**
     * Stores the status, adding the package when it is missing.
     */
    public void setLockStatus(String pkg, int status) {
        store.edit().putInt(pkg, status).commit();
    }

    /**
     * Another name for setLockStatus.
     */
    public void updatePackage(String pkg, int status) {
        setLockStatus(pkg, status);
    }

    /**
     * Drops the package; returns true if it was stored.
     */
    public boolean removeApp(String pkg) {
        if (!store.contains(pkg)) {
            return false;
        }
        store.edit().remove(pkg).commit();
        return true;
    }

    public int getLockStatus(String pkg) {
        // A package that was never stored reads as 0, not locked.
        return store.getInt(pkg, 0);
    }

    /**
     * A new, mutable list of the packages whose status is 1.
     */
    public ArrayList<String> getLockedPackages() {
        ArrayList<String> locked = new ArrayList<String>();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            Object value = entry.getValue();
            // Only an Integer equal to 1 counts; values of any other type in the file are skipped.
            if (value instanceof Integer && (Integer) value == 1) {
                locked.add(entry.getKey());
            }
        }
        return locked;
    }

    /**
     * Another name for getLockedPackages.
     */
    public ArrayList<String> getLockedApps() {
        return getLockedPackages();
    }
}
