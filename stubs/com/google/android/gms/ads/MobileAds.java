// Stand-in of the Google Mobile Ads SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.google.android.gms.ads;

public class MobileAds {
    public static String getVersionString() {
        // This stub returns fixed text, while the real SDK returns its version.
        return "stand-in";
    }
}
