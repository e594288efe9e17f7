/*
 * Fills a RecyclerView with intruder entries, each showing a line naming the app, a time and an
 * image that Glide loads from the item's path. When showHeader is true, a header row sits at
 * position 0 and a rate row follows the last item, so adapter positions equal item indices plus
 * one. Tapping an item opens ExpandIntruderActivity with that item's fields and index. The rate
 * row opens the app's store page. The items list is held by reference, so removeItem and
 * hideHeader only notify the view of changes the caller has already made.
 */
package pe.talrolor.calculatorvault.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.rey.material.widget.TextView;

import java.util.ArrayList;

import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.applock.ExpandIntruderActivity;

public class IntruderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private ArrayList<IntruderItem> items;
	Context context;
	boolean showHeader;
	
	
	/** RecyclerView view types */
	public static final int TYPE_HEADER = 0;
	public static final int TYPE_ITEM = 1;
	public static final int TYPE_FOOTER = 2;

	public IntruderAdapter(Context context, ArrayList<IntruderItem> items, boolean showHeader){
		this.items = items;
		this.context = context;
		this.showHeader = showHeader;
	}
	
	private boolean isHeaderPosition(int position){
		 return position == 0;
	}
	
	/**
	 * With 3 items, the header is at 0, the items at 1 to 3 and the footer at 4. This check is
	 * only consulted when showHeader is true.
	 */
	private boolean isFooterPosition(int position){
		int footerPosition = items.size() + 1;
		 return position == footerPosition;
	}
	
	@Override
	public int getItemCount() {
		// Two extra rows are added for the header and the rate footer.
		return (showHeader) ? items.size() + 2: items.size() ;
	}
	
	@Override
	public int getItemViewType(int position) {
		int type = TYPE_ITEM;
		if (showHeader) {
			if(isHeaderPosition(position)){
				type = TYPE_HEADER;
			}
			else if(isFooterPosition(position)){
				type = TYPE_FOOTER;
			}
		}
		return type;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		RecyclerView.ViewHolder holder;
		if(type == TYPE_HEADER){
			View layout = LayoutInflater.from(
					parent.getContext()).inflate(
					R.layout.intruder_header, parent, false
					);
			holder = new HeaderHolder(layout);
		}
		else if(type == TYPE_FOOTER){

			View layout = LayoutInflater.from(
					parent.getContext()).inflate(
					R.layout.intruder_rate_item, parent, false
					);
			holder = new RateHolder(layout);
		}
		else{
			View layout = LayoutInflater.from(
					parent.getContext()).inflate(
					R.layout.intr_rawitem, parent, false
					);
			holder = new ItemHolder(layout);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
		if(rawHolder instanceof HeaderHolder){
// Header has nothing to bind
		}
		else if(rawHolder instanceof RateHolder) {
			RateHolder holder = (RateHolder) rawHolder;
			holder.rateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starting this from the application context needs FLAG_ACTIVITY_NEW_TASK,
					// because that context is outside any activity task.
					Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
					rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					context.getApplicationContext().startActivity(rateIntent);
				}
			});
			holder.rateLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
					rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					context.getApplicationContext().startActivity(rateIntent);
				}
			});
		}

		else if(rawHolder instanceof ItemHolder){
			ItemHolder holder = (ItemHolder) rawHolder;
// Set content text 
			TextView titleView = holder.titleView;
			TextView timeView = holder.timeView;
			ImageView imageView = holder.imageView;

			// Shifts past the header, so adapter position 1 reads item 0.
			IntruderItem item = items.get(showHeader? position - 1 : position);

			titleView.setText("This guy is trying to break in your " + item.appName + " security. we catch him.");
			timeView.setText(item.time);
			// Loads the image from the path asynchronously and crops it to fill the view.
			Glide.with(context).load(item.path).centerCrop().into(imageView);
		}
	}
	
	class HeaderHolder extends RecyclerView.ViewHolder{
		TextView titleView;
		 
		public HeaderHolder(View headView) {
			 super(headView);
			 titleView = (TextView) headView.findViewById(R.id.textView1);
		 }
	}

	class RateHolder extends RecyclerView.ViewHolder{
		TextView textView;
		View rateLayout;
		Button rateButton;
		public RateHolder(View headView) {
			super(headView);
			textView = (TextView) headView.findViewById(R.id.textView1);
			rateButton = (Button) headView.findViewById(R.id.button1);
			rateLayout = (View) headView.findViewById(R.id.llRate);
		}
	}

	public class ItemHolder extends RecyclerView.ViewHolder{
		TextView titleView;
		TextView timeView;
		ImageView imageView;

		public ItemHolder(View headView) {
			super(headView);
			titleView = (TextView) headView.findViewById(R.id.tvTitle);
			timeView = (TextView) headView.findViewById(R.id.tvTime);
			imageView = (ImageView) headView.findViewById(R.id.imageView);

			headView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos;
					if (showHeader) {
						// Uses the holder's current position at click time, shifted past the
						// header, so the index stays correct after rows are removed.
						pos = getAdapterPosition() - 1;
					} else {
						pos = getAdapterPosition();
					}
					IntruderItem item = items.get(pos);
					Intent expandIntent = new Intent(context.getApplicationContext(), ExpandIntruderActivity.class);
					expandIntent.putExtra("path", item.path);
					expandIntent.putExtra("time", item.time);
					expandIntent.putExtra("appName", item.appName);
					expandIntent.putExtra("pos", pos);
					expandIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.getApplicationContext().startActivity(expandIntent);
				}
			});
		}
	}

	 /**
	  * Drops both the header and the rate row. All positions shift, so the whole list is rebound.
	  */
	 public void hideHeader() {
		showHeader = false;
		notifyDataSetChanged();
	 }

	/**
	 * The list is shared with the caller, which has already removed the item; this only tells the
	 * view. position is the item index without the header.
	 */
	public void removeItem(int position) {
		notifyItemRemoved(showHeader ? position + 1 : position);
	}
}
