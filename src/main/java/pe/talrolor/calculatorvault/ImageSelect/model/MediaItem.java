package pe.talrolor.calculatorvault.ImageSelect.model;

import org.apache.commons.io.FilenameUtils;

/**
 * One entry of a locker folder: a hidden file or a sub-folder. Equality stays by identity, because
 * the lockers remove entries by object from lists that share the same instances.
 */
public class MediaItem {
    public String path;
    public boolean isFile;
    /** The file name on disk, also the key of its row in ImageDatabaseHelper. */
    public String name;
    /** The text shown in the grid or list. */
    public String title;
    public boolean supported;
    public boolean selected;
    public boolean highlighted;
    /** The file extension shown on document rows; empty for folders. */
    public String extension;

    public MediaItem(String path, boolean isFile, String name, boolean supported) {
        this.path = path;
        this.isFile = isFile;
        this.name = name;
        // The title starts as the file name and can be changed apart from it.
        this.title = name;
        this.supported = supported;
        // getExtension gives the text after the last dot, or "" when the name has none.
        this.extension = isFile ? FilenameUtils.getExtension(name) : "";
    }

    public void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    public boolean isSelected() {
        return selected;
    }
}
