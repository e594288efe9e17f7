/*
 * Fills a grid with the images of one local album, each cell a square of itemSize by itemSize with
 * its picture loaded by Glide. Cells are reused through a holder stored in the view tag. A
 * selected entry gets a half-transparent overlay and the select_arrow foreground. An unselected
 * one has both cleared, so a reused cell never keeps the look of its last item.
 */
package pe.talrolor.calculatorvault.ImageSelect.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import pe.talrolor.calculatorvault.ImageSelect.model.ImageEntry;
import pe.talrolor.calculatorvault.R;

/**
 * 本地相册内的图片列表
 *
 */
public class GridImageAdapter extends BaseListAdapter<ImageEntry> {

    public GridImageAdapter(Context context, ArrayList<ImageEntry> imageEntrys) {
        super(context, imageEntrys);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder;
        View view = convertView;
        if (convertView == null) {
            // Inflated with no parent, so the root's layout params from XML are not applied; the
            // sizes are set on the children below instead.
            view = this.inflater.inflate(R.layout.grid_view_item_image_select, null);
            holder = new GridViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.image_view_image_select);
            holder.alphaView = view.findViewById(R.id.view_alpha);
            view.setTag(holder);
        } else {
            holder = (GridViewHolder) view.getTag();
        }
        // Sizes are set again on every bind because setItemSize can change after a cell is made;
        // with itemSize still 0 the cells have no size.
        holder.imageView.getLayoutParams().width = this.itemSize;
        holder.imageView.getLayoutParams().height = this.itemSize;
        holder.alphaView.getLayoutParams().width = this.itemSize;
        holder.alphaView.getLayoutParams().height = this.itemSize;
        // Selection is read from the entry, so toggling selected and notifying the adapter redraws
        // the overlay.
        if (this.items.get(position).selected) {
            holder.alphaView.setAlpha(0.5f);
            ((FrameLayout) view).setForeground(context.getResources().getDrawable(R.drawable.select_arrow));
        } else {
            holder.alphaView.setAlpha(0.0f);
            ((FrameLayout) view).setForeground(null);
        }

        Glide.with(context).load(this.items.get(position).path).placeholder(R.drawable.image_placeholder).into(holder.imageView);
        return view;
    }


    private static class GridViewHolder {
        public ImageView imageView;
        public View alphaView;

        private GridViewHolder() {
        }
    }

}
