/*
 * Feeds a grid of background choices: each cell loads an AppItem image with Glide into a thumbnail
 * sized from the screen height, and shows a download frame over items that are not selected. Views
 * are recycled through a ViewHolder kept in the view tag, so the thumbnail size is set only when a
 * cell is first inflated.
 */
package pe.talrolor.calculatorvault.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;

public class BackgroundAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Used as given; getCount and getItem read it, and each item's selected flag decides which
	 * path is loaded.
	 */
	private ArrayList<AppItem> items;
	/**
	 * The inflater of this adapter's activity.
	 */
	private LayoutInflater inflater = null;

	public BackgroundAdapter(Activity activity, ArrayList<AppItem> items, String keyLock) {
		super();
		this.activity = activity;
		this.items = items;
		// The inflater comes from the activity, and Glide loads are tied to the same activity.
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();

	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the two child views so that a recycled cell skips findViewById.
	 */
	class ViewHolder {
		ImageView thumbnail;
		FrameLayout downloadFrame;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		final ViewHolder holder;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.raw_item_bg, null);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) vi.findViewById(R.id.iv1);
			holder.downloadFrame = (FrameLayout) vi
					.findViewById(R.id.flDownload);
			// Thumbnail height scales AppUtils.screenHeight by 320/800; with screenHeight 1080 the
			// height is 1080*320/800 = 432 px.
			holder.thumbnail.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					(AppUtils.screenHeight * 320 / 800)));
			vi.setTag(holder);
		} else
			holder = (ViewHolder) vi.getTag();
		AppItem item = (AppItem) getItem(position);

		// A selected item loads its image from imagePath, any other from thumbPath, so the two
		// fields hold different image sources.
		Glide.with(activity).load(item.selected ? item.imagePath : item.thumbPath)
				.into(holder.thumbnail);
		// Both cases are set because cells are reused, so a cell that showed a selected item must
		// get its frame back.
		holder.downloadFrame.setVisibility(item.selected ? View.GONE : View.VISIBLE);

		return vi;
	}

}
