package pe.talrolor.calculatorvault.ImageSelect.model;

import android.graphics.Bitmap;

/**
 * One entry in a picker, which can be a file or a folder. selected starts false and the thumbnail
 * may be a preloaded Bitmap.
 */
public class ImageItem  {
    public Bitmap thumbnail;
    public String path;
    public String title;
    public boolean isVideo;
    public boolean selected;
    //是否为文件夹
    public boolean isFolder;

    public ImageItem(String path, boolean isVideo, Bitmap thumbnail, String title, boolean isFolder) {
        this.path = path;
        this.isVideo = isVideo;
        this.thumbnail = thumbnail;
        this.title = title;
        this.isFolder = isFolder;
    }

    public void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    public boolean isSelected() {
        return selected;
    }

}
