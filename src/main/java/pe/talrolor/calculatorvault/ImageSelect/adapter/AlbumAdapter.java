/*
 * Shows the image albums as RecyclerView rows, each with a cover thumbnail, a name and a count,
 * and passes a tapped row to the hosting activity. Each bound row's cell stores its own holder as
 * its tag and sends clicks to this adapter. onClick reads that tag to get the row's position and
 * calls openAlbum on the context. Covers load through Glide, center-cropped, with a placeholder
 * shown until they arrive.
 */
package pe.talrolor.calculatorvault.ImageSelect.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.rey.material.widget.TextView;

import java.util.ArrayList;

import pe.talrolor.calculatorvault.ImageSelect.AlbumSelectActivity;
import pe.talrolor.calculatorvault.ImageSelect.model.AlbumItem;
import pe.talrolor.calculatorvault.R;

/**
 * 本地相册列表
 */
public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * Must be the AlbumSelectActivity itself, because onClick casts it to open an album; any other
     * context throws ClassCastException.
     */
    private Context context;
    /**
     * Kept by reference, not copied, so changes the caller makes to the list show only after a
     * notify call.
     */
    protected ArrayList<AlbumItem> albums;

    public AlbumAdapter(Context context, ArrayList<AlbumItem> albums) {
        this.context = context;
        this.albums = albums;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_gallery_album, viewGroup, false);
        AlbumViewHolder holder = new AlbumViewHolder(view);
        holder.thumbnail = (ImageView) view.findViewById(R.id.image_view_album_image);
        holder.cell = (LinearLayout) view.findViewById(R.id.cell);
        //相册名字
        holder.nameText = (TextView) view.findViewById(R.id.text_view_album_name);
        //相册中图片数量
        holder.countText = (TextView) view.findViewById(R.id.list_gallery_album_tv_count);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        AlbumViewHolder holder = (AlbumViewHolder) viewHolder;
        // The tag lets the one shared click listener find which row was tapped.
        holder.cell.setTag(holder);
        holder.cell.setOnClickListener(this);
        // count is a String, so setText shows it as text; an int here would be read as a resource
        // id.
        holder.countText.setText(albums.get(position).count);
        holder.nameText.setText(albums.get(position).name);
        //加载图片
        Glide.with(context).load(albums.get(position).coverPath).placeholder(R.drawable.image_placeholder).centerCrop().into(holder.thumbnail);
    }


    @Override
    public void onClick(View view) {
        // A view whose tag was not set in onBindViewHolder yields null, which the check below
        // skips.
        AlbumViewHolder holder = (AlbumViewHolder) view.getTag();
        // getLayoutPosition gives the row's position as currently laid out, which matches the
        // index into albums while the list is unchanged.
        if(holder!=null){
            ((AlbumSelectActivity) context).openAlbum(holder.getLayoutPosition());
        }
        //刷新
        notifyDataSetChanged();
    }


    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public LinearLayout cell;
        public TextView nameText;
        public TextView countText;

        public AlbumViewHolder(View itemView) {
            super(itemView);
        }
    }
}
