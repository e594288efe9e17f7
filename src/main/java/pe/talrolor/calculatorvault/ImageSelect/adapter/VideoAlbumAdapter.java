/*
 * Lists video albums as RecyclerView rows with a cover, a name and a count, and sends a tapped row
 * to VideoAlbumSelectActivity. It mirrors the image album list, except that it shows the folder
 * drawable until the cover loads and casts the context to the video activity. Each row's cell
 * carries its own holder as a tag, which onClick reads to find the position it passes to
 * openAlbum.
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

import pe.talrolor.calculatorvault.ImageSelect.VideoAlbumSelectActivity;
import pe.talrolor.calculatorvault.ImageSelect.model.AlbumItem;
import pe.talrolor.calculatorvault.R;

/**
 * 本地相册列表
 *
 */
public class VideoAlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * Must be the VideoAlbumSelectActivity, since onClick casts it; a different context throws
     * ClassCastException on the first tap.
     */
    private Context context;
    /**
     * Kept by reference from the caller, so list changes appear only after a notify call.
     */
    protected ArrayList<AlbumItem> albums;

    public VideoAlbumAdapter(Context context, ArrayList<AlbumItem> albums) {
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
        VideoAlbumAdapter.VideoAlbumViewHolder holder = new VideoAlbumAdapter.VideoAlbumViewHolder(view);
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
        VideoAlbumAdapter.VideoAlbumViewHolder holder = (VideoAlbumAdapter.VideoAlbumViewHolder) viewHolder;
        // Storing the holder on the cell lets the adapter act as one click listener for all rows.
        holder.cell.setTag(holder);
        holder.cell.setOnClickListener(this);
        // count is a String and is shown as text, not looked up as a resource id.
        holder.countText.setText(albums.get(position).count);
        holder.nameText.setText(albums.get(position).name);
        //加载图片
        Glide.with(context).load(albums.get(position).coverPath).placeholder(R.drawable.folder).centerCrop().into(holder.thumbnail);
    }


    @Override
    public void onClick(View view) {
        // A null tag means the view was never bound here, and no album is opened.
        VideoAlbumAdapter.VideoAlbumViewHolder holder = (VideoAlbumAdapter.VideoAlbumViewHolder) view.getTag();
        // The layout position is the index into albums as long as the list has not changed since
        // the last layout.
        if(holder!=null){
            ((VideoAlbumSelectActivity) context).openAlbum(holder.getLayoutPosition());
        }
        //刷新
        notifyDataSetChanged();
    }


    public static class VideoAlbumViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public LinearLayout cell;
        public TextView nameText;
        public TextView countText;

        public VideoAlbumViewHolder(View itemView) {
            super(itemView);
        }
    }
}
