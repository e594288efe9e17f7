/*
 * Drives the browser screen through its address field. The test types text and presses Enter, then
 * reads the URL the web view was asked to load, which Robolectric's web view shadow records.
 */
package pe.talrolor.calculatorvault.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.rey.material.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pe.talrolor.calculatorvault.R;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Test
    public void enterLoadsTheTypedAddressAddingHttpOnlyToABareHost() {
        BrowserActivity activity = Robolectric.setupActivity(BrowserActivity.class);
        EditText url = (EditText) activity.findViewById(R.id.txtUrl);
        WebView webView = (WebView) activity.findViewById(R.id.webView);

        // The rey field wraps a platform EditText, which holds the focus and gets the keys;
        // Robolectric's activity reports the focus only once told.
        View input = url.getChildAt(0);
        input.requestFocus();
        shadowOf(activity).setCurrentFocus(input);
        // The text is set through the rey wrapper, but the Enter key goes to the inner platform
        // field, which is the one holding focus.
        url.setText("example.org/page");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("http://example.org/page", shadowOf(webView).getLastLoadedUrl());

        url.setText("https://example.org/");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // An address that already carries a scheme is loaded as typed, so https is not replaced by
        // http.
        assertEquals("https://example.org/", shadowOf(webView).getLastLoadedUrl());
    }
}
