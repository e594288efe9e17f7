/*
 * Drives a RecyclerView of document items. Each row shows a shortened title, then either the file
 * extension or a folder background, and a selection arrow when the item's selected flag is set.
 * While online, every fourth position after the first gets a holder with a native ad loaded into
 * its ad area, and the item at that position is still bound into the same row. A tap opens an item
 * through DocumentsFragment unless selectionMode is on. A long press outside selectionMode selects
 * a file and turns selectionMode on, and it reports the item to DocumentsFragment.select.
 */
package pe.talrolor.calculatorvault.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.rey.material.widget.TextView;

import java.util.ArrayList;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.ImageSelect.model.MediaItem;
import pe.talrolor.calculatorvault.audiobrowser.DocumentsFragment;

public class MediaRecyclerAdapter extends RecyclerView.Adapter
{
	/**
	 * The list is static, so the constructor replaces the list that every instance and every
	 * holder reads.
	 */
	public static ArrayList<MediaItem> items;

	/**
	 * These are view type codes: 0 marks an ad slot and 1 a plain item.
	 */
	int adViewType = 0;
	int itemViewType = 1;
	private int columnCount;
	private Context context;
	/**
	 * Decides what a tap does. A long press on a file sets it, and it is public so the caller can
	 * turn it off.
	 */
	public boolean selectionMode = false;

	public MediaRecyclerAdapter(ArrayList<MediaItem> items,
			int columnCount, Context context)
	{
		this.items = items;
		this.columnCount = columnCount;
		this.context = context;
	}

	@Override
	public int getItemCount()
	{
		return (items == null) ? 0 : items.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		// When online, every fourth row after the first is an ad slot
		if (AppUtils.isNetworkConnected(context))
		{
			// For example, positions 4, 8 and 12 are ads, while 0 is not.
			if (position % 4 == 0 && position != 0)
			{
				return adViewType;
			}
			else
			{
				return itemViewType;
			}
		}
		else
		{
			return itemViewType;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		return createItemViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewholder, final int position)
	{
		// Ad holders are MediaViewHolders too, so every row, ads included, is bound as an item.
		MediaViewHolder holder = (MediaViewHolder) viewholder;
		bindItem(holder, position);
	}

	public void bindItem(MediaViewHolder holder, final int position)
	{
		final MediaItem item = items.get(position);

		String itemName = items.get(position).title;

		// Titles over 25 characters keep 24 plus "..", so a 30-character title shows as 26
		// characters.
		if (itemName.length() > 25)
		{
			itemName = itemName.substring(0, 24);
			itemName += "..";
		}

		holder.nameText.setText(itemName + "");

		if (items.get(position).isFile)
		{

			holder.nameText.setVisibility(View.VISIBLE);
			holder.containerLayout
					.setBackgroundResource(R.drawable.dr_select);
			holder.extensionText.setText(items.get(position).extension
					+ "");
		}
		else
		{
			// Folder rows get a disabled, transparent toggle and use the folder image as their
			// background.
			holder.toggleButton.setEnabled(false);
			holder.toggleButton
					.setBackgroundResource(android.R.color.transparent);
			holder.nameText.setVisibility(View.VISIBLE);
			holder.containerLayout
					.setBackgroundResource(R.drawable.music_folder);
			holder.extensionText.setText("");
		}

		holder.toggleButton.setTag(position);
		// The arrow shows when the item is selected; otherwise a transparent resource replaces it
		// and clears what a recycled holder showed.
		holder.toggleButton
				.setImageResource(items.get(position).selected ? R.drawable.select_music_arrow
						: android.R.color.transparent);

	}

	public MediaViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType)
	{
		MediaViewHolder vh = null;

		if (viewType == adViewType)
		{
			RelativeLayout rel = new RelativeLayout(context);
			rel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));

			NativeExpressAdView adView = new NativeExpressAdView(context);

			// Full width and 80 dp high.
			adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 80));

			// Create an ad request.
			AdRequest adRequest = new AdRequest.Builder().build();

			// The ad unit ID comes from a string resource.
			adView.setAdUnitId(context.getResources().getString(R.string.bnt));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			adView.setLayoutParams(params);
			View view = LayoutInflater.from(context).inflate(
					R.layout.raw_item_doc, viewGroup, false);

			vh = new MediaViewHolder(view);

			// Connectivity is checked again here; if the device is offline when the holder is
			// made, no ad view is added and no ad loads.
			if (AppUtils.isNetworkConnected(context))
			{
				vh.adLayout.setVisibility(View.VISIBLE);
				vh.adLayout.addView(adView);
				adView.loadAd(adRequest);

			}

		}
		else
		{

			View view = LayoutInflater.from(context).inflate(
					R.layout.raw_item_doc, viewGroup, false);
			vh = new MediaViewHolder(view);
		}

		return vh;
	}

	public void selectAll()
	{
		for (MediaItem item : items)
		{
			if (item.isFile)
				item.setSelected(true);
		}

	}

	public void clearSelection()
	{
		for (MediaItem item : items)
		{
			item.selected = false;
		}
	}

	/**
	 * Folders are ignored; for a file the flag flips and only that row redraws.
	 */
	public void toggleSelection(int position)
	{
		if (items.get(position).isFile)
		{
			items.get(position).selected = !items.get(position).selected;
			notifyItemChanged(position);
		}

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

	public class MediaViewHolder extends RecyclerView.ViewHolder
	{
		RelativeLayout contentLayout;
		RelativeLayout adLayout;
		RelativeLayout containerLayout;
		ImageView toggleButton;
		TextView nameText;
		TextView extensionText;

		int defaultVisibility = View.GONE;

		public MediaViewHolder(View itemView)
		{
			super(itemView);
			contentLayout = (RelativeLayout) itemView
					.findViewById(R.id.rlContent);
			adLayout = (RelativeLayout) itemView.findViewById(R.id.lay_ads);
			toggleButton = (ImageView) itemView
					.findViewById(R.id.toggleButton1);
			containerLayout = (RelativeLayout) itemView.findViewById(R.id.llp);
			extensionText = (TextView) itemView.findViewById(R.id.txtFileExt);
			nameText = (TextView) itemView.findViewById(R.id.tv_name);

			contentLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// getAdapterPosition is NO_POSITION while the list is being redrawn: no row to act on.
					if (getAdapterPosition() == RecyclerView.NO_POSITION)
						return;
					if (selectionMode)
						toggleSelection(getAdapterPosition());
					else
						DocumentsFragment.open(items
								.get(MediaViewHolder.this.getAdapterPosition()));
				}
			});

			contentLayout.setOnLongClickListener(new View.OnLongClickListener()
			{

				@Override
				public boolean onLongClick(View v)
				{
					// This runs only outside selectionMode, so once it is on, long presses do
					// nothing until the caller clears it.
					if (!selectionMode && getAdapterPosition() != RecyclerView.NO_POSITION)
					{

						if (items
								.get(MediaViewHolder.this.getAdapterPosition()).isFile)
						{
							toggleSelection(getAdapterPosition());
							selectionMode = true;

						}

						// Redraws the pressed row for folder presses as well as file presses.
						notifyItemChanged(MediaViewHolder.this
								.getAdapterPosition());
						// Called for folders as well as files, with the current adapter position.
						DocumentsFragment.select(
								items.get(MediaViewHolder.this
										.getAdapterPosition()),
								MediaViewHolder.this.getAdapterPosition());
					}

					// Consumed, so the normal click does not also fire after a long press.
					return true;
				}
			});

		}
	}

	public void setCheckboxVisibility(int vis)
	{
		this.checkboxVisibility = vis;
	}

	int checkboxVisibility = View.GONE;
}
