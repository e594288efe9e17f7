package pe.talrolor.calculatorvault.Audio;

/**
 * One audio file offered by SelectAudioActivity. Two items are equal when they share a path, since
 * the picker keeps its selection by path and rebuilds the items on every search.
 */
public class AudioItem {
    /** Display name with extension; it becomes the file name in the vault. */
    public String name;
    public String path;
    public long duration;
    /**
     * The checked flag is left out of equals and hashCode, so an item's state does not change its
     * identity.
     */
    boolean checked;

    public AudioItem(String name, String path, long duration) {
        this.name = name;
        this.path = path;
        this.duration = duration;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Two items with null paths are equal.
        return path == null ? other.path == null : path.equals(other.path);
    }

    @Override
    public int hashCode() {
        // Follows equals: equal paths give equal hashes, and a null path gives 0.
        return path == null ? 0 : path.hashCode();
    }
}
