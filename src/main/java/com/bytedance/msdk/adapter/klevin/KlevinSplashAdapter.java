/*
 * Loads and shows Klevin splash ads for the mediation layer. loadAd checks the splash slot and the
 * numeric slot id, then picks a wait time from "ad_load_timeout" or the 3000 ms default. It hands
 * a one-ad request to a new KlevinSplash, which reports load success, empty fill, timeout or error
 * to the adapter. showSplashAd registers a listener that forwards show, failure, click, close and
 * skip to mTTAdatperCallback when it is an ITTAdapterSplashAdListener, then shows the ad.
 */
package com.bytedance.msdk.adapter.klevin;

import android.content.Context;
import android.view.ViewGroup;

import com.bytedance.msdk.adapter.ad.GMSplashBaseAdapter;
import com.bytedance.msdk.adapter.listener.ITTAdapterSplashAdListener;
import com.bytedance.msdk.adapter.util.Logger;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.base.TTBaseAd;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.ad.SplashAd;
import com.tencent.klevin.ads.ad.SplashAdRequest;

import java.util.Map;

public class KlevinSplashAdapter extends GMSplashBaseAdapter {

    /**
     * Holds the loaded SplashAd. Readiness depends only on the ad existing and being valid, with
     * no separate loaded flag.
     */
    class KlevinSplash extends TTBaseAd {
        private SplashAd splashAd;

        @Override
        public boolean isReady() {
            return splashAd != null && splashAd.isValid();
        }

        @Override
        public void showSplashAd(ViewGroup container) {
            // A missing or invalid ad is reported as a show failure with code 40046, not silently
            // ignored.
            if (splashAd == null || !splashAd.isValid()) {
                getListener().onAdShowFail(new AdError(40046, "广告对象无效"));
                return;
            }

            // A fresh listener is built on each show call rather than kept in a field.
            splashAd.setListener(new SplashAd.SplashAdListener() {
                @Override
                public void onAdShow() {
                    Logger.d("TTMediationSDK", "klevin_splash ad onAdShow");
                    if (mTTAdatperCallback instanceof ITTAdapterSplashAdListener) {
                        getListener().onAdShow();
                    }
                }

                @Override
                public void onAdError(int err, String msg) {
                    Logger.d("TTMediationSDK", "klevin_splash ad onAdError");
                    if (mTTAdatperCallback instanceof ITTAdapterSplashAdListener) {
                        // Klevin's show-time error code and message become the AdError passed to
                        // onAdShowFail.
                        getListener().onAdShowFail(new AdError(err, msg));
                    }
                }

                @Override
                public void onAdClick() {
                    Logger.d("TTMediationSDK", "klevin_splash ad onAdClick");
                    if (mTTAdatperCallback instanceof ITTAdapterSplashAdListener) {
                        getListener().onAdClicked();
                    }
                }

                @Override
                public void onAdClosed() {
                    Logger.d("TTMediationSDK", "klevin_splash ad onAdClosed");
                    if (mTTAdatperCallback instanceof ITTAdapterSplashAdListener) {
                        // Klevin's close maps to onAdDismiss, while its skip maps separately to
                        // onAdSkip below.
                        getListener().onAdDismiss();
                    }
                }

                @Override
                public void onAdSkip() {
                    Logger.d("TTMediationSDK", "klevin_splash ad onAdSkip");
                    if (mTTAdatperCallback instanceof ITTAdapterSplashAdListener) {
                        getListener().onAdSkip();
                    }
                }
            });
            //显示一张应用启动广告
            splashAd.show();
        }

        @Override
        public boolean hasDestroyed() {
            return splashAd == null;
        }

        @Override
        public void onDestroy() {
            // Base-class teardown runs first, then the ad is dropped, so hasDestroyed() returns
            // true afterwards.
            super.onDestroy();
            splashAd = null;
        }

        private ITTAdapterSplashAdListener getListener() {
            return (ITTAdapterSplashAdListener) mTTAdatperCallback;
        }

        void loadSplash(SplashAdRequest.Builder builder) {

            SplashAd.load(builder.build(), new SplashAd.SplashAdLoadListener() {
                @Override
                public void onAdLoaded(SplashAd ad) {
                    Logger.d("TTMediationSDK", "klevin_splash ad load success");
                    // A success callback with a null ad counts as no fill and is reported as
                    // failure 20001.
                    if (ad == null) {
                        KlevinSplashAdapter.this.notifyAdFailed(new AdError(20001, "load success, but no ad fill !"));
                        return;
                    } else {
                        splashAd = ad;
                        outerAdapter().notifyAdLoaded(KlevinSplash.this);
                    }

                }

                @Override
                public void onTimeOut() {
                    Logger.d("TTMediationSDK", "klevin_splash ad timeout");
                    // A Klevin load timeout is reported as failure 4011.
                    KlevinSplashAdapter.this.notifyAdFailed(new AdError(4011, "klevin sdk ad load time out"));

                }

                @Override
                public void onAdLoadError(int err, String msg) {
                    Logger.d("TTMediationSDK", "klevin_splash ad load error");
                    KlevinSplashAdapter.this.notifyAdFailed(new AdError(err, msg));
                }


            });
        }

        final KlevinSplashAdapter outerAdapter() {
            return KlevinSplashAdapter.this;
        }
    }

    /**
     * Wait time in milliseconds for the splash request. It starts at 3000, and any load that
     * supplies "ad_load_timeout" overwrites it, so that value carries over to later loads on this
     * adapter.
     */
    private int timeoutMillis = 3000;

    @Override
    public String getAdNetWorkName() {
        return "klevin";
    }

    @Override
    public String getSdkVersion() {
        return KlevinManager.getVersion();
    }

    @Override
    public void loadAd(Context context, Map<String, Object> extraObject) {
        // The base loadAd runs before the slot checks; a null mGMAdSlotSplash ends loading through
        // notifyLoadFailBecauseGMAdSlotIsNull.
        super.loadAd(context, extraObject);

        if (mGMAdSlotSplash == null) {
            notifyLoadFailBecauseGMAdSlotIsNull();
            return;
        }
        long rdposId = 0;
        try {
            // For example "5001" becomes 5001L; an unparsable or null id reports 40025 and sends
            // no request.
            rdposId = Long.valueOf(getAdSlotId());
        } catch (Exception e) {
            notifyAdFailed(new AdError(40025, "ad slotId error!"));
            return;
        }
        // A null extraObject skips loading and fails with 30002.
        if (extraObject != null) {
            // The value under "ad_load_timeout" must be an Integer for the (int) cast. For example
            // 5000 gives setWaitTime(5000); a null value throws NullPointerException, and a Long
            // or String throws ClassCastException.
            timeoutMillis = extraObject.containsKey("ad_load_timeout") ? (int) extraObject.get("ad_load_timeout") : timeoutMillis;
            SplashAdRequest.Builder builder = new SplashAdRequest.Builder();
            builder
                    .setWaitTime(timeoutMillis)
                    .setAdCount(1)
                    .setPosId(rdposId)
                    ;
            // The KlevinSplash is not kept in a field; it reaches the mediation layer only through
            // notifyAdLoaded.
            new KlevinSplash().loadSplash(builder);
        } else {
            notifyAdFailed(new AdError(30002, AdError.getMessage(30002)));
        }

    }

    @Override
    public void destroy() {

    }
}
