/*
 * Builds the rows of the app-lock settings list in a background task and serves them to a list
 * view with two view types. The constructor starts LoadAppsTask at once, and the adapter stays
 * empty until onPostExecute swaps in the sorted list and notifies the callback. Entries without a
 * package name are headers: they use the header layout and cannot be clicked. The Wi-Fi and
 * Bluetooth rows take their state from the wifiLock and btLock preferences, and app rows are
 * locked when AppLockManager reports status 1.
 */
package pe.talrolor.calculatorvault.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rey.material.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import pe.talrolor.calculatorvault.AppLockManager;
import pe.talrolor.calculatorvault.R;

/**
 * The app lock list: a header, the Wi-Fi row (position 1), the Bluetooth row (position 2), a second
 * header and then every launchable app, locked ones first. Each entry's enabled flag is its locked
 * state. The list loads in the background and reports back through the callback.
 */
public class AppListAdapter extends BaseAdapter {

    /**
     * onPostExecute calls hideLoading and then onListUpdated(true); a callback set after the task
     * has finished gets neither call.
     */
    public interface AppListCallback {
        void onListUpdated(boolean isLoadingCompleted);

        void hideLoading();
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_APP = 1;

    private final Context context;
    private final PackageManager packageManager;
    private final LayoutInflater inflater;
    /**
     * Replaced as a whole on the main thread when loading ends, never changed in place.
     */
    private List<AppEntry> entries = new ArrayList<AppEntry>();
    private AppListCallback callback;

    public AppListAdapter(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.inflater = LayoutInflater.from(context);
        // Loading starts during construction, so setCallback has to be called before the task
        // finishes for the caller to hear about it.
        new LoadAppsTask().execute();
    }

    public void setCallback(AppListCallback callback) {
        this.callback = callback;
    }

    /**
     * Only packageName is set on the info, so these rows have a package name and getView draws
     * them as app rows with an icon and a lock image.
     */
    private static AppEntry pseudoEntry(String title, String packageName, int sortOrder) {
        PackageItemInfo info = new PackageItemInfo();
        info.packageName = packageName;
        return new AppEntry(title, info, sortOrder);
    }

    class LoadAppsTask extends AsyncTask<Void, Void, List<AppEntry>> {
        @Override
        protected List<AppEntry> doInBackground(Void... params) {
            AppLockManager lockManager = new AppLockManager(context);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            List<AppEntry> list = new ArrayList<AppEntry>();

            // Headers are built without a package; the sort orders passed here (4, 3, 2, 1, and 0
            // for apps) decide where Collections.sort places them.
            AppEntry connections = new AppEntry(context.getString(R.string.applist_header_connections), 4);
            connections.enabled = false;
            list.add(connections);

            AppEntry wifi = pseudoEntry("Wifi", "com.wifi", 3);
            wifi.setIcon(context, R.drawable.wifi);
            wifi.enabled = prefs.getBoolean("wifiLock", false);
            list.add(wifi);

            AppEntry bluetooth = pseudoEntry("Bluetooth", "com.bt", 2);
            bluetooth.setIcon(context, R.drawable.bluetooth);
            bluetooth.enabled = prefs.getBoolean("btLock", false);
            list.add(bluetooth);

            AppEntry apps = new AppEntry(context.getString(R.string.applist_header_apps), 1);
            apps.enabled = false;
            list.add(apps);

            Intent launcher = new Intent(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            // An app with several launcher activities gets only one row, and this app itself is
            // left out.
            HashSet<String> seen = new HashSet<String>();
            for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(launcher, 0)) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.equals(context.getPackageName()) || !seen.add(packageName)) {
                    continue;
                }
                AppEntry entry = new AppEntry(null, resolveInfo.activityInfo.applicationInfo, 0);
                // Label and icon are requested here on the worker thread; getView asks the entry
                // for them again when it binds a row.
                entry.getLabel(packageManager);
                entry.getIcon(packageManager);
                // Only a status of exactly 1 counts as locked; any other value shows the open
                // lock.
                entry.enabled = lockManager.getLockStatus(packageName) == 1;
                list.add(entry);
            }
            // The order comes from AppEntry's own comparison, which uses the sort order given to
            // each entry.
            Collections.sort(list);
            return list;
        }

        @Override
        protected void onPostExecute(List<AppEntry> result) {
            entries = result;
            notifyDataSetChanged();
            if (callback != null) {
                callback.hideLoading();
                callback.onListUpdated(true);
            }
        }
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, so a recycled header view is never handed to an app row, which expects
        // an AppViewHolder tag.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return entries.get(position).hasPackageName() ? TYPE_APP : TYPE_HEADER;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers report disabled, so the list ignores taps on them.
        return entries.get(position).hasPackageName();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppEntry entry = entries.get(position);
        if (!entry.hasPackageName()) {
            View headerView = convertView;
            if (headerView == null) {
                headerView = inflater.inflate(R.layout.applist_header, parent, false);
            }
            ((TextView) headerView.findViewById(R.id.applist_header_title)).setText(entry.title);
            return headerView;
        }
        View rowView = convertView;
        AppViewHolder holder;
        // A new row stores its three child views in a holder tag, so recycled rows skip the
        // findViewById lookups.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.applist_item, parent, false);
            holder = new AppViewHolder();
            holder.icon = (ImageView) rowView.findViewById(R.id.applist_item_icon);
            holder.label = (TextView) rowView.findViewById(R.id.applist_item_name);
            holder.lock = (ImageView) rowView.findViewById(R.id.applist_item_image);
            rowView.setTag(holder);
        } else {
            holder = (AppViewHolder) rowView.getTag();
        }
        holder.icon.setImageDrawable(entry.getIcon(packageManager));
        holder.label.setText(entry.getLabel(packageManager));
        // The image follows enabled: app_lock when locked, app_unlock otherwise.
        holder.lock.setImageResource(entry.enabled ? R.drawable.app_lock : R.drawable.app_unlock);
        return rowView;
    }

    private static class AppViewHolder {
        ImageView icon;
        TextView label;
        ImageView lock;
    }
}
