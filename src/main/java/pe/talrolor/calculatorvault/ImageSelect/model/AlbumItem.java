/*
 * One album's name, cover image path and item count, with the count kept as display text.
 */
package pe.talrolor.calculatorvault.ImageSelect.model;

/**
 * 本地相册的实体类
 *
 */
public class AlbumItem {
    public String coverPath;
    public String name;
    public String count;
    public AlbumItem(String name, String coverPath, String count) {
        this.name = name;
        this.coverPath = coverPath;
        this.count = count;
    }
}
