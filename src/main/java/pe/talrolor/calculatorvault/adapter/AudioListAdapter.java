/*
 * Backs a list of audio items in which each row shows a shortened title, a thumbnail or a folder
 * icon, and a toggle that mirrors the item's selected flag. Selection lives in the ImageItem
 * objects themselves, so select, selectAll, clearSelection, getSelectedItems and the row touch
 * handler all read and write the same flags. A touch on a row flips its flag and redraws the list,
 * so the toggles follow.
 */
package pe.talrolor.calculatorvault.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.rey.material.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.ImageSelect.model.ImageItem;

@SuppressLint("NewApi")
public class AudioListAdapter extends BaseAdapter {

	/**
	 * The caller's list is used as given; positions passed to getView and stored as view tags
	 * index into it.
	 */
	List<ImageItem> items;
	LayoutInflater inflater;
	Context context;
	/**
	 * Square size for every thumbnail, scaled from a 480-wide baseline: with screenWidth 1080 each
	 * side is 1080*150/480 = 337 px after integer division.
	 */
	RelativeLayout.LayoutParams cellParams;
	/**
	 * toggle, thumbnail, rowLayout and borderLayout are reassigned on every getView call, so they
	 * only hold the views of the row bound last.
	 */
	ToggleButton toggle;
	ImageView thumbnail;
	/**
	 * Applied to both the toggle and the touch layer of each row the next time it is bound, so it
	 * also decides whether rows react to touches.
	 */
	int toggleVisibility = View.GONE;
	int screenWidth, screenHeight;
	RelativeLayout rowLayout, borderLayout;

	public AudioListAdapter(Context context, List<ImageItem> items) {
		this.items = items;
		this.inflater = (LayoutInflater) context.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;

		this.screenWidth = AppUtils.screenWidth;
		this.screenHeight = AppUtils.screenHeight;

		// Computed once from the screen size read at construction, so later changes in AppUtils do
		// not resize this adapter's cells.
		this.cellParams = new RelativeLayout.LayoutParams(
				(this.screenWidth * 150) / 480, (this.screenWidth * 150) / 480);

	}

	public void selectAll() {
		for (ImageItem item : items) {
			// Only items with isFile set are selected by selectAll.
			if (item.isFile)
				item.setSelected(true);
		}
	}

	/**
	 * Marks one item and redraws at once; selectAll and clearSelection change flags without
	 * notifying, so their caller must refresh the list.
	 */
	public void select(int position) {

		items.get(position).selected = true;
		this.notifyDataSetChanged();

	}

	public void clearSelection() {
		for (ImageItem item : items) {
			item.selected = false;
		}

	}

	public void setToggleVisibility(int visibility) {
		this.toggleVisibility = visibility;

	}

	/**
	 * Builds a new list on each call, in adapter order; it is empty when nothing is selected.
	 */
	public ArrayList<ImageItem> getSelectedItems() {
		ArrayList<ImageItem> selectedItems = new ArrayList<ImageItem>();

		for (ImageItem item : items) {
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
			view = inflater.inflate(R.layout.raw_item_audio, null);

		TextView nameView = (TextView) view.findViewById(R.id.tv_name);
		toggle = (ToggleButton) view.findViewById(R.id.toggleButton1);
		toggle.setVisibility(toggleVisibility);

		rowLayout = (RelativeLayout) view.findViewById(R.id.rl_all);

		borderLayout = (RelativeLayout) view.findViewById(R.id.rlll);

		// The touch layer is hidden along with the toggle, so with the default GONE no touch
		// changes selection.
		rowLayout.setVisibility(toggleVisibility);

		// A new listener is set on every bind; it reads the row from the view's tag, not from
		// position, so a recycled row acts on the item it shows now.
		rowLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:

					int row = (int) v.getTag();
					items.get(row).selected = !items.get(row).selected;

					notifyDataSetChanged();

				default:
					break;

				}
				// Returns true for every event so the row consumes the whole gesture; only
				// ACTION_UP changes the flag.
				return true;
			}
		});

		String itemName = items.get(position).title;

		// Titles longer than 25 characters keep 24 plus "..", so a 30-character title shows as 26
		// characters.
		if (itemName.length() > 25) {
			itemName = itemName.substring(0, 24);
			itemName += "..";
		}
		nameView.setText(itemName);

		thumbnail = (ImageView) view.findViewById(R.id.imageView1);

		if (items.get(position).thumbnail != null) {
			thumbnail.setImageBitmap(items.get(position).thumbnail);

			// Only a file with a thumbnail has the border; every other row clears what a recycled
			// row had.
			if (items.get(position).hasThumbnail)
				borderLayout.setBackgroundResource(R.drawable.border_normal);
			else
				borderLayout.setBackgroundResource(0);

		} else {
			thumbnail.setImageBitmap(BitmapFactory.decodeResource(context
					.getResources(), R.drawable.music_folder));
			borderLayout.setBackgroundResource(0);
		}

		// The tag is set on each bind so the touch listener finds the item this row currently
		// shows.
		rowLayout.setTag(position);
		thumbnail.setLayoutParams(cellParams);

		toggle.setTag(position);
		toggle.setChecked(items.get(position).selected);
		return view;
	}
}
