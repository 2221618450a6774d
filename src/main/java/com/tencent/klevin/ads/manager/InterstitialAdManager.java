/*
 * Keeps the interstitial listener in a static volatile field so that the screen started after
 * show() can read it.
 */
package com.tencent.klevin.ads.manager;

import com.tencent.klevin.ads.ad.InterstitialAd;

/**
 * Hands the app's listener from InterstitialAd.show() to the interstitial screen.
 */
public class InterstitialAdManager {
    private static volatile InterstitialAd.InterstitialAdListener listener;

    public static void setListener(InterstitialAd.InterstitialAdListener adListener) {
        listener = adListener;
    }

    public static InterstitialAd.InterstitialAdListener getListener() {
        return listener;
    }

    /**
     * Clears the stored listener; getListener returns null until it is set again.
     */
    public static void release() {
        listener = null;
    }
}
