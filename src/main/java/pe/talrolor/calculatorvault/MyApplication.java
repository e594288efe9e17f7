/*
 * Application subclass that stores a static reference to itself in onCreate, so getInstance gives
 * other code a lazily built Volley request queue and a single interstitial ad.
 * requestInterstitialAd creates the ad on first use and starts a load only when none is loading or
 * already loaded. Closing a shown ad triggers the next load through the listener, keeping one ad
 * ready between showings.
 */
package pe.talrolor.calculatorvault;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MyApplication extends Application {
    public static final String TAG = MyApplication.class.getSimpleName();
    private static MyApplication instance;
    private RequestQueue requestQueue;
    public InterstitialAd interstitialAd;

    public synchronized static MyApplication getInstance() {
        return instance;
    }

    public void createInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.iid));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestInterstitialAd();
                super.onAdClosed();
            }
        });
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Tagging every request with TAG lets them all be cancelled together through
        // RequestQueue.cancelAll(TAG).
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void requestInterstitialAd() {
        if (interstitialAd == null) {
            createInterstitialAd();
        }

        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }

    }

    /**
     * Assumes createInterstitialAd or requestInterstitialAd has already run; otherwise interstitialAd
     * is null.
     */
    public boolean isInterstitialLoaded() {
        return interstitialAd.isLoaded();
    }

    public void displayInterstitial() {
        interstitialAd.show();
    }

    public RequestQueue getRequestQueue() {
        // Built once, on first use, with the application context, so the queue is not tied to any
        // activity.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Glide keeps its request on views under this id, which leaves each view's default tag
        // free for the app's own use.
        ViewTarget.setTagId(R.id.glide_tag);
    }
}
