/*
 * Shows audio items as rows with a name and a toggle, and turns a tap on a row into a select or
 * deselect step. Each tap updates selection in two places that must stay in step: the item's own
 * checked flag plus the owning activity's list through addAudio and removeAudio, and the item's
 * path in the static MediaScanner.selectedPaths collection. Binding reads that collection first,
 * so items rebuilt by a new search come back checked if their path was picked earlier. The context
 * must be a SelectAudioActivity, because tap handling casts it to one.
 */
package pe.talrolor.calculatorvault.Audio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.rey.material.widget.TextView;

import java.util.ArrayList;

import pe.talrolor.calculatorvault.ImageSelect.MediaScanner;
import pe.talrolor.calculatorvault.R;

public class AudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    Context context;
    ArrayList<AudioItem> items;

    public AudioAdapter(Context context, ArrayList<AudioItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false so the RecyclerView attaches the row itself.
        View item = LayoutInflater.from(context).inflate(R.layout.raw_item_audio, parent, false);
        AudioViewHolder viewHolder = new AudioViewHolder(item);
        viewHolder.titleView = (TextView) item.findViewById(R.id.tv_name);
        viewHolder.checkBox = (ToggleButton) item.findViewById(R.id.toggleButton1);
        viewHolder.iconView = (ImageView) item.findViewById(R.id.imageView1);
        viewHolder.container = (RelativeLayout) item.findViewById(R.id.rlContent);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final AudioViewHolder audioViewHolder = (AudioViewHolder) holder;
        final AudioItem item = items.get(position);
        audioViewHolder.titleView.setText(item.name);
        audioViewHolder.checkBox.setTag(position);
        // A path picked earlier marks this item checked even when it is a fresh object from
        // updateItems; otherwise the toggle just mirrors the item's own flag.
        if (MediaScanner.selectedPaths.contains(item.path)) {
            item.setChecked(true);
            audioViewHolder.checkBox.setChecked(item.isChecked() ? true : false);
        } else {
            audioViewHolder.checkBox.setChecked(item.isChecked() ? true : false);
        }


        audioViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either test failing leads to selection: an unchecked item, or a checked one
                // whose path is no longer in the shared collection, is added again. The row is
                // deselected only when both tests agree it is selected.
                if (!item.isChecked() || !MediaScanner.selectedPaths.contains(item.path)) {
                    item.setChecked(true);
                    ((SelectAudioActivity) context).addAudio(item);
                    MediaScanner.selectedPaths.add(item.path);
                } else {
                    item.setChecked(false);
                    ((SelectAudioActivity) context).removeAudio(item);
                    MediaScanner.selectedPaths.remove(item.path);

                }
                // Rebinds this row so the toggle shows the new state, using the position captured
                // when the row was bound.
                notifyItemChanged(position);
            }
        });

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Replaces the whole list and redraws every row; binding then restores checks from the shared
     * paths.
     */
    public void updateItems(ArrayList<AudioItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public static class AudioViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageView iconView;
        TextView titleView;
        ToggleButton checkBox;

        public AudioViewHolder(View itemView) {
            super(itemView);
        }
    }
}
