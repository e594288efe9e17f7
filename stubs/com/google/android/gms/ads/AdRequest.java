// Stand-in for the Google Mobile Ads SDK, which no registry here serves: just the members the app
// calls. No ad is ever requested, loaded or shown.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
