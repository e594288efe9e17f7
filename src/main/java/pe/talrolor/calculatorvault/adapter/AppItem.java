package pe.talrolor.calculatorvault.adapter;

/**
 * Plain app record; the two-argument form leaves selected false.
 */
public class AppItem {
	public String packageName;
	public String label;
	public boolean selected;

	public AppItem(String packageName, String label) {
		this.packageName = packageName;
		this.label = label;
	}

	public AppItem(String packageName, String label, boolean selected) {
		this.packageName = packageName;
		this.label = label;
		this.selected = selected;
	}
}
