package pe.talrolor.calculatorvault.ImageSelect.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image or video of a gallery album in the pickers. It is Parcelable because the chosen
 * entries travel back to the locker in the result's "images" extra.
 */
public class ImageEntry implements Parcelable {
    public long id;
    public String name;
    public String path;
    public boolean selected;

    public ImageEntry(long id, String name, String path, boolean selected) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.selected = selected;
    }

    /**
     * Fields must be read in the same order writeToParcel writes them.
     */
    protected ImageEntry(Parcel in) {
        id = in.readLong();
        name = in.readString();
        path = in.readString();
        // The boolean travels as a byte: 1 for true, 0 for false.
        selected = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(path);
        // Parcel has no boolean write here, so selected is stored as 1 or 0.
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public static final Creator<ImageEntry> CREATOR = new Creator<ImageEntry>() {
        @Override
        public ImageEntry createFromParcel(Parcel in) {
            return new ImageEntry(in);
        }

        @Override
        public ImageEntry[] newArray(int size) {
            return new ImageEntry[size];
        }
    };
}
