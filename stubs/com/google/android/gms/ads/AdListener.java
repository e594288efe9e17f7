// Stand-in for the Google Mobile Ads SDK: the ad callbacks the app overrides. The stand-in never
// calls them, since no ad ever loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
