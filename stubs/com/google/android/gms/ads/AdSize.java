// Stand-in for the Google Mobile Ads SDK: an ad's size, as the app builds it.
package com.google.android.gms.ads;

public final class AdSize {
    public static final int FULL_WIDTH = -1;

    /**
     * Both sizes are ignored, unlike the SDK.
     */
    public AdSize(int width, int height) {
    }
}
