package pe.talrolor.calculatorvault.adapter;

/**
 * One lock-screen background: its image and its thumbnail. The two-argument form leaves selected
 * false.
 */
public class AppItem {
	public String imagePath;
	public String thumbPath;
	public boolean selected;

	public AppItem(String imagePath, String thumbPath) {
		this.imagePath = imagePath;
		this.thumbPath = thumbPath;
	}

	public AppItem(String imagePath, String thumbPath, boolean selected) {
		this.imagePath = imagePath;
		this.thumbPath = thumbPath;
		this.selected = selected;
	}
}
