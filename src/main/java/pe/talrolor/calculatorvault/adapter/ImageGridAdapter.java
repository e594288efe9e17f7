/*
 * Fills a three-column grid of media items. File cells load the image at item.path through Glide
 * into a square thumbnail, and other cells show a folder image and their title. Selection lives in
 * each MediaItem's selected flag: the cell toggle writes it through a listener, select, selectAll
 * and clearSelection set it, and getSelectedItems collects it. getView sets the toggle's position
 * tag before its checked state, so the listener updates the item the cell now shows.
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
public class ImageGridAdapter extends BaseAdapter
{

	List<MediaItem> items;
	LayoutInflater inflater;
	Context context;
	RelativeLayout.LayoutParams cellParams;
	/**
	 * toggle, thumbnail, videoIcon and container are reassigned on each getView, so they hold only
	 * the views of the cell bound last.
	 */
	ToggleButton toggle;
	ImageView thumbnail,videoIcon;
	int cellSize = 0;
	int gap = 0;
	int toggleVisibility = View.GONE;
	RelativeLayout container;

	public ImageGridAdapter(Context context, List<MediaItem> items)
	{
		this.items = items;
		this.inflater = (LayoutInflater) context.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;

		// Each cell side is a third of the screen width minus 2; for example, 1080/3 - 2 = 358 px.
		cellSize = Resources.getSystem().getDisplayMetrics().widthPixels / 3;

		cellSize = cellSize - 2;
		
		this.cellParams = new RelativeLayout.LayoutParams(cellSize, cellSize);

		 this.cellParams.setMargins(0, 0, 0, 0);
	}

	public void clearSelection()
	{
		for (MediaItem item : items)
		{
			item.selected = false;
		}

	}

	/**
	 * Only select redraws; selectAll and clearSelection change flags without notifying, so the
	 * caller must refresh the list.
	 */
	public void select(int position)
	{

		items.get(position).selected = true;
		this.notifyDataSetChanged();

	}

	/**
	 * Folders are left out: only items with isFile become selected.
	 */
	public void selectAll()
	{
		for (MediaItem item : items)
		{
			if (item.isFile)
				item.setSelected(true);
		}
	}

	public void setToggleVisibility(int visibility)
	{
		this.toggleVisibility = visibility;

	}

	public ArrayList<MediaItem> getSelectedItems()
	{
		ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();

		for (MediaItem item : items)
		{
			if (item.isSelected())
				selectedItems.add(item);
		}

		return selectedItems;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		View view = convertView;

		if (convertView == null)
			view = inflater.inflate(R.layout.raw_item_images, null);

		TextView nameView = (TextView) view.findViewById(R.id.textView1);
		toggle = (ToggleButton) view.findViewById(R.id.toggleButton1);
		toggle.setVisibility(toggleVisibility);

		// A new listener is set on each bind; it reads the position from the tag, so a recycled
		// toggle updates the item its cell shows now.
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{

				int pos = (int) buttonView.getTag();

					items.get(pos).setSelected(isChecked);

			}
		});

		String itemName = items.get(position).title;

		// Titles over 8 characters keep 8 plus "..", so "holiday_2" shows as "holiday_..".
		if (itemName.length() > 8)
		{
			itemName = itemName.substring(0, 8);
			itemName += "..";
		}
		nameView.setText(itemName + "");

		thumbnail = (ImageView) view.findViewById(R.id.imageButton1);

		thumbnail.setLayoutParams(cellParams);
		videoIcon=(ImageView)view.findViewById(R.id.videoic);
		videoIcon.setVisibility(View.GONE);
		container = (RelativeLayout) view.findViewById(R.id.llp);

		// File cells hide the name and show the image; folder cells show the name instead.
		if (items.get(position).isFile)
		{
			nameView.setVisibility(View.INVISIBLE);
			// A cell that last showed a folder gets back the enabled toggle of a new cell.
			if (!toggle.isEnabled())
			{
				toggle.setEnabled(true);
				toggle.setBackgroundDrawable(new ToggleButton(inflater.getContext()).getBackground());
			}
			
			// highlighted only adds a border; both branches load the same image.
			if (items.get(position).highlighted)
			{
				container.setBackgroundResource(R.drawable.border_normal);

				Glide
						.with(context)
						.load("file://" + items.get(position).path)
						.placeholder(R.drawable.image_placeholder).centerCrop()
						.into(thumbnail);
			}
			else
			{
				this.container.setBackgroundDrawable(null);

				Glide
						.with(context)
						.load("file://" + items.get(position).path)
						.placeholder(R.drawable.image_placeholder).centerCrop()
						.into(thumbnail);

			}
		}
		else
		{
			// Folder rows disable their toggle; a file row that reuses the view enables it again.
			toggle.setEnabled(false);
			toggle.setBackgroundResource(android.R.color.transparent);
			nameView.setVisibility(View.VISIBLE);
			this.container.setBackgroundDrawable(null);
			// Folder cells load a fixed drawable string, with the folder image as placeholder.
			Glide.with(context)
					.load("drawable://2130837775")
					.placeholder(R.drawable.music_folder).centerCrop()
					.into(thumbnail);
		}

		// The tag is set first, then the checked state, because setChecked fires the listener,
		// which reads this tag.
		toggle.setTag(position);
		toggle.setChecked(items.get(position).selected);
		return view;
	}
}
