/*
 * Holds one intruder record's image path, time text and app name for IntruderAdapter.
 */
package pe.talrolor.calculatorvault.adapter;

public class IntruderItem {
	
	String path, time, appName;

	public IntruderItem(String path, String time, String appName) {
		this.path = path;
		this.appName = appName;
		this.time = time;
	}
}
