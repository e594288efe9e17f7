package pe.talrolor.calculatorvault.theme;

import java.util.ArrayList;

/**
 * Callbacks from ThemeLoader, run on Volley's delivery thread (with no network, from its constructor).
 */
public interface ThemeListener {
	public void onThemesLoaded(ArrayList<?> themes);

	public void onThemesUnavailable();

}
