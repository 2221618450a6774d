/*
 * Loads interstitials through AdLoader, wrapping each delivered AdInfo for the caller. show hands
 * the listener to InterstitialAdManager and then opens one of two library screens. Which screen
 * depends only on whether the ad has a web template URL.
 */
package com.tencent.klevin.ads.ad;

import android.text.TextUtils;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.loader.AdLoader;
import com.tencent.klevin.ads.manager.InterstitialAdManager;
import com.tencent.klevin.ads.view.InterstitialAdActivity;
import com.tencent.klevin.ads.view.InterstitialWebAdActivity;

/**
 * An interstitial: an image (InterstitialAdActivity), or a web template when the ad carries one
 * (InterstitialWebAdActivity).
 */
public class InterstitialAd extends BaseAd {
    private InterstitialAdListener listener;

    private InterstitialAd(AdInfo adInfo) {
        super(adInfo);
    }

    public static void load(InterstitialAdRequest request, final InterstitialAdLoadListener listener) {
        // Each onLoaded from AdLoader becomes a separate onAdLoaded with a new wrapper; errors are
        // passed on unchanged.
        AdLoader.load(request.posId, request.adCount, new AdLoader.Callback() {
            @Override
            public void onLoaded(AdInfo adInfo) {
                listener.onAdLoaded(new InterstitialAd(adInfo));
            }

            @Override
            public void onError(int code, String message) {
                listener.onAdLoadError(code, message);
            }
        });
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void show() {
        // show passes along whatever listener is set at that moment, so setListener must come
        // first; without one, null is what gets stored.
        InterstitialAdManager.setListener(listener);
        // TextUtils.isEmpty treats both null and "" as having no template, which leads to the
        // image screen.
        start(screen(TextUtils.isEmpty(adInfo.getWebTemplateUrl()) ? InterstitialAdActivity.class
                : InterstitialWebAdActivity.class));
    }

    public interface InterstitialAdLoadListener {
        void onAdLoadError(int err, String msg);

        void onAdLoaded(InterstitialAd ad);
    }

    public interface InterstitialAdListener {
        void onAdShow();

        void onAdClick();

        void onAdClosed();

        void onAdError(int err, String msg);
    }
}
