/*
 * One entry in a file or image list: its path, title, optional thumbnail bitmap, and whether it is
 * a file and whether it is selected.
 */
package pe.talrolor.calculatorvault.ImageSelect.model;

import android.graphics.Bitmap;

public class ImageItem  {
    public Bitmap thumbnail;
    public String path;
    public String title;
    public boolean isFile;
    /**
     * Starts false; the constructor does not set it, so callers change it with setSelected.
     */
    public boolean selected;
    /** Set when a thumbnail was decoded for a file. */
    public boolean hasThumbnail;

    public ImageItem(String path, boolean isFile, Bitmap thumbnail, String title, boolean hasThumbnail) {
        this.path = path;
        this.isFile = isFile;
        this.thumbnail = thumbnail;
        this.title = title;
        this.hasThumbnail = hasThumbnail;
    }

    public void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    public boolean isSelected() {
        return selected;
    }

}
