/*
 * Loads a splash ad with a timer running alongside the load. An AtomicBoolean lets only the first
 * of three outcomes reach the listener: timeout, loaded or error. show hands the listener to
 * AdManager and opens SplashAdActivity.
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.core.AdManager;
import com.tencent.klevin.ads.loader.AdLoader;
import com.tencent.klevin.ads.view.SplashAdActivity;
import com.tencent.klevin.utils.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A splash ad, shown by SplashAdActivity. An ad not loaded within the request's wait time ends
 * in onTimeOut, and a later answer is dropped.
 */
public class SplashAd extends BaseAd {
    private SplashAdListener listener;

    private SplashAd(AdInfo adInfo) {
        super(adInfo);
    }

    public static void load(SplashAdRequest request, final SplashAdLoadListener listener) {
        // Shared by the timer and the loader callbacks; whichever completes compareAndSet first is
        // the only one heard. For example, with a wait time of 3000 ms and an ad arriving at 3500
        // ms, onTimeOut fires at 3000 ms and the ad is dropped.
        final AtomicBoolean answered = new AtomicBoolean();
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The timer is never cancelled; after a load has answered, it runs but finds the
                // flag already set.
                if (answered.compareAndSet(false, true)) {
                    listener.onTimeOut();
                }
            }
        }, request.waitTime);
        AdLoader.load(request.posId, request.adCount, new AdLoader.Callback() {
            @Override
            public void onLoaded(AdInfo adInfo) {
                // With adCount above 1, only the first loaded ad reaches the listener, because
                // later ones find the flag set.
                if (answered.compareAndSet(false, true)) {
                    listener.onAdLoaded(new SplashAd(adInfo));
                }
            }

            @Override
            public void onError(int code, String message) {
                if (answered.compareAndSet(false, true)) {
                    listener.onAdLoadError(code, message);
                }
            }
        });
    }

    public void setListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public void show() {
        // The listener must be set before show, because show passes along whatever is set at that
        // moment.
        AdManager.setSplashAdListener(listener);
        start(screen(SplashAdActivity.class));
    }

    public interface SplashAdLoadListener {
        void onAdLoaded(SplashAd ad);

        void onTimeOut();

        void onAdLoadError(int err, String msg);
    }

    public interface SplashAdListener {
        void onAdShow();

        void onAdError(int err, String msg);

        void onAdClick();

        void onAdClosed();

        void onAdSkip();
    }
}
