package pe.talrolor.calculatorvault.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.rey.material.widget.EditText;

import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.R;

public class BrowserActivity extends Activity {

    WebView webView;
    ProgressBar progressBar;
    EditText urlField;
    MyApplication app;

    private String withHttpPrefix(final String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        } else {
            return "http://" + url;
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Needs a focused view for its window token; it is called right after Enter in the address
        // field, which has focus then.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private void configureWebView() {
        // The WebView keeps no form data, and on releases before KitKat, where the setting still
        // applies, no passwords.
        webView.getSettings().setSaveFormData(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setSavePassword(false);
        }
        webView.getSettings().setJavaScriptEnabled(true);

        //setting scroll bar for the browser
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                // Writing the address on each page start keeps the field in step with followed
                // links and redirects.
                urlField.setText(url);

            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Progress arrives from 0 to 100, matching the bar's range.
                progressBar.setProgress(progress);
            }
        });
    }

    private void bindKeyListener() {
        urlField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-down event of Enter loads, so the matching key-up does not load
                // again; other keys return false and reach the field as usual.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    webView.loadUrl(withHttpPrefix(urlField.getText().toString()));
                    hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });
    }

    public void back(View view) {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    public void clear(View view) {
        urlField.setText("");
    }

    public void forward(View view) {
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        urlField = (EditText) findViewById(R.id.txtUrl);
        app = (MyApplication) getApplication();
        app.createInterstitialAd();
        if (app.isInterstitialLoaded()) {
            app.displayInterstitial();
        }
        configureWebView();
        bindKeyListener();
    }

    public void refresh(View view) {
        webView.reload();
    }
}
