/*
 * One row of an app list, either a real package or a title-only entry whose package name is empty,
 * together with its order and identity. Entries sort by sortOrder from high to low, then enabled
 * before disabled, then by title. equals and hashCode use the package name when there is one and
 * the title otherwise. The icon is loaded from the package info once and then cached.
 */
package pe.talrolor.calculatorvault.adapter;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppEntry implements Comparable {

    /**
     * The displayed label for this entry.
     */
    public String title;

    /**
     * The information about the package.
     */
    private final PackageItemInfo info;

    /**
     * The fully qualified package.
     */
    public final String packageName;

    private Drawable icon;

    public boolean enabled = true;

    public final int sortOrder;

    public AppEntry(String title, int sortOrder) {
        this.title = title;
        this.info = null;
        this.packageName = "";
        this.sortOrder = sortOrder;
    }

    public AppEntry(String title, PackageItemInfo info, int sortOrder) {
        this.title = title;
        this.info = info;
        this.packageName = info.packageName;
        this.sortOrder = sortOrder;
    }

    public int compareToEntry(AppEntry other) {
        if (sortOrder != other.sortOrder) {
            // A higher sortOrder comes first: with this at 5 and other at 2 it returns 2 - 5 = -3,
            // so this sorts earlier.
            return other.sortOrder - sortOrder;
        }
        if (enabled != other.enabled) {
            // Among entries with equal sortOrder, an enabled one returns -1 and sorts before a
            // disabled one.
            return enabled ? -1 : 1;
        }
        // If either title is null the two compare as 0.
        if (title == null || other.title == null) {
            return 0;
        }
       return title.compareTo(other.title);
    }

    public Drawable getIcon(PackageManager pm) {
        if (icon == null) {
            // Title-only entries have no info, so they return null unless setIcon was called
            // first.
            if (info == null) return null;
            icon = info.loadIcon(pm);
        }
        return icon;
    }

    public void setIcon(Context context, int resId) {
        icon = context.getResources().getDrawable(resId);
    }
    public boolean hasPackageName() {
        return packageName != null && packageName.length() > 0;
    }

    public String getLabel(PackageManager pm) {
        if (title == null) {
            // Reached only when title is null; for a title-only entry info is null here and this
            // throws NullPointerException.
            title = (String)info.loadLabel(pm);
        }
        return title;
    }

    @Override
    public int compareTo(Object o) {
        return compareToEntry((AppEntry)o);
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null || !(o instanceof AppEntry)) {
            return false;
        }
        AppEntry that = (AppEntry)o;
        // A package entry never equals a title-only entry, even when the strings match.
        if (this.hasPackageName() != that.hasPackageName()) {
            return false;
        }

        if (this.hasPackageName()) {
            return packageName != null && packageName.equals(that.packageName);
        } else {
            return title != null && title.equals(that.title);
        }
    }

    @Override
    public int hashCode() {
        if (hasPackageName()) {
            // The prefixes keep a package entry and a title entry that hold the same string from
            // getting the same hash.
            return ("bypkgname" + packageName).hashCode();
        } else {
            return ("bytitle" + title).hashCode();
        }
    }
}
