/*
 * Lists installed applications in a ListView, each row showing the app's icon and label read from
 * the PackageManager. Rows are reused through a holder kept in the view tag. The icon and label
 * are loaded again on every getView call, with nothing cached.
 */
package pe.talrolor.calculatorvault.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rey.material.widget.TextView;

import java.util.List;

import pe.talrolor.calculatorvault.R;

public class ApplicationInfoAdapter extends BaseAdapter {

	private List<ApplicationInfo> apps;
	private Context context;
	private PackageManager packageManager;
	
	public ApplicationInfoAdapter(Context context, List<ApplicationInfo> apps, PackageManager packageManager) {
		this.context = context;
		this.apps = apps;
		this.packageManager = packageManager;
	}
	
	@Override
	public int getCount() {
		return this.apps.size();
	}

	@Override
	public Object getItem(int position) {
		return this.apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is only the position, so it does not follow an app when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppViewHolder holder;
		View rowView = convertView; 
		
		if(rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(this.context);
			// Inflated with no parent, so the row root's XML layout params are dropped.
			rowView = inflater.inflate(R.layout.layout_appinfo, null);
		
			holder = new AppViewHolder();
			holder.icon = (ImageView) rowView.findViewById(R.id.ivIcon);
			holder.label = (TextView) rowView.findViewById(R.id.tvName);
		
			rowView.setTag(holder);
		}
		else {
			holder = (AppViewHolder) rowView.getTag();
		}
		
		ApplicationInfo info = this.apps.get(position);
		// loadIcon and loadLabel run on every bind, reused rows included, so scrolling repeats
		// these lookups.
		holder.icon.setImageDrawable(info.loadIcon(this.packageManager));
		holder.label.setText(info.loadLabel(this.packageManager));
		
		return rowView;
	}
	
	private class AppViewHolder {
		ImageView icon;
		TextView label;
	}

}
