/*
 * Fills a three-column grid of video items, with the videoic icon shown over each file cell. File
 * cells load the item's path through Glide into a square thumbnail, while other cells show their
 * title and a folder image without the icon. Each MediaItem's selected flag is shared state: the
 * cell toggle writes it, select, selectAll and clearSelection set it, and getSelectedItems reads
 * it back.
 */
package pe.talrolor.calculatorvault.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.rey.material.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.ImageSelect.model.MediaItem;

@SuppressLint("NewApi")
public class VideoImageAdapter extends BaseAdapter {

	List<MediaItem> items;
	LayoutInflater inflater;
	Context context;
	RelativeLayout.LayoutParams cellParams;
	/**
	 * These are reassigned by each getView, so they hold only the views of the cell bound last.
	 */
	ToggleButton toggle;
	ImageView thumbnail, videoIcon;
	int cellSize = 0;
	int gap = 0;
	int toggleVisibility = View.GONE;
	RelativeLayout container;
	TextView nameView;

	public VideoImageAdapter(Context context, List<MediaItem> items) {
		this.items = items;
		this.inflater = (LayoutInflater) context.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;

		// Each cell side is a third of the screen width minus 2: 1080/3 - 2 = 358 px.
		cellSize = Resources.getSystem().getDisplayMetrics().widthPixels / 3;

		cellSize = cellSize - 2;
		
		this.cellParams = new RelativeLayout.LayoutParams(cellSize, cellSize);
	}

	/**
	 * Folders are skipped: only items with isFile become selected, and nothing is redrawn.
	 */
	public void selectAll() {
		for (MediaItem item : items) {
			if (item.isFile)
				item.setSelected(true);
		}
	}

	/**
	 * Redraws at once; the bulk methods leave notifyDataSetChanged to the caller.
	 */
	public void select(int position) {

		items.get(position).selected = true;
		this.notifyDataSetChanged();

	}

	public void clearSelection() {
		for (MediaItem item : items) {
			item.selected = false;
		}

	}

	public void setToggleVisibility(int visibility) {
		this.toggleVisibility = visibility;

	}

	public ArrayList<MediaItem> getSelectedItems() {
		ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();

		for (MediaItem item : items) {
			if (item.isSelected())
				selectedItems.add(item);
		}

		return selectedItems;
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (convertView == null)
			view = inflater.inflate(R.layout.raw_item_images, null);

		nameView = (TextView) view.findViewById(R.id.textView1);
		toggle = (ToggleButton) view.findViewById(R.id.toggleButton1);
		toggle.setVisibility(toggleVisibility);

		// A new listener is set on each bind; the position comes from the tag, so a recycled
		// toggle writes the item its cell currently shows.
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				int pos=(int) buttonView.getTag();
				
				
					items.get(pos).setSelected(isChecked);
				
			}
		});

		String itemName = items.get(position).title;

		// Titles over 8 characters keep 9 plus "..", so a 12-character title shows as 11
		// characters.
		if (itemName.length() > 8) {
			itemName = itemName.substring(0, 9);
			itemName += "..";
		}
		nameView.setText(itemName + " ");

		thumbnail = (ImageView) view.findViewById(R.id.imageButton1);
		videoIcon = (ImageView) view.findViewById(R.id.videoic);
		container = (RelativeLayout) view.findViewById(R.id.llp);

		// Made visible on every bind because folder cells hide it and views are reused.
		videoIcon.setVisibility(View.VISIBLE);

		thumbnail.setLayoutParams(cellParams);
		if (items.get(position).isFile) {
			nameView.setVisibility(View.INVISIBLE);

			// highlighted only adds a border; both branches load the same image.
			if (items.get(position).highlighted) {
				container.setBackgroundResource(R.drawable.border_normal);

				Glide
						.with(context)
						.load("file://" + items.get(position).path)
						.placeholder(R.drawable.image_placeholder).centerCrop()
						.into(thumbnail);
			} else {
				this.container.setBackgroundDrawable(null);

				Glide
						.with(context)
						.load("file://" + items.get(position).path)
						.placeholder(R.drawable.image_placeholder).centerCrop()
						.into(thumbnail);

			}
		} else {
			// Folder cells hide the icon, show the name and load a fixed drawable string, with the
			// folder image as placeholder.
			videoIcon.setVisibility(View.INVISIBLE);
			nameView.setVisibility(View.VISIBLE);
			this.container.setBackgroundDrawable(null);
			toggle.setBackgroundResource(android.R.color.transparent);
			Glide.with(context)
					.load("drawable://2130837775")
					.placeholder(R.drawable.music_folder).centerCrop()
					.into(thumbnail);
		}

		// The tag is set before setChecked, since setChecked fires the listener that reads the
		// tag.
		toggle.setTag(position);
		toggle.setChecked(items.get(position).selected);
		return view;
	}
}
