/*
 * Loads and shows Klevin interstitial ads for the mediation layer. loadAd checks that the slot id
 * parses as a long, then creates a KlevinInterstitialVideoAd. That object requests one ad via
 * InterstitialAd.load and, on success, stores it and reports it loaded through the outer adapter.
 * showAd attaches adListener just before show. The listener forwards click, show and close events
 * to mTTAdatperCallback only when it is an ITTAdapterInterstitialListener. destroy detaches the
 * listener and drops the held InterstitialAd.
 */
package com.bytedance.msdk.adapter.klevin;

import android.app.Activity;
import android.content.Context;

import com.bytedance.msdk.adapter.TTAbsAdLoaderAdapter;
import com.bytedance.msdk.adapter.listener.ITTAdapterInterstitialListener;
import com.bytedance.msdk.adapter.util.Logger;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.TTAdConstant;
import com.bytedance.msdk.base.TTBaseAd;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.ad.InterstitialAdRequest;

import java.util.Map;

public class KlevinInterstitialAdapter extends TTAbsAdLoaderAdapter {
    public static final String TAG = "KlevinInterstitialAdapter";
    /**
     * Wraps one Klevin InterstitialAd; interstitialAd is null until the load callback fires, and
     * again after onDestroy.
     */
    class KlevinInterstitialVideoAd extends TTBaseAd {
        private InterstitialAd interstitialAd;
        private boolean loaded;
        @Override
        public boolean isReady() {
            // Ready needs a completed load, a held ad and the SDK's own isValid check; after
            // onDestroy it is false because the ad has been nulled.
            return loaded && interstitialAd != null && interstitialAd.isValid();
        }

        @Override
        public void showAd(Activity activity, Map<TTAdConstant.GroMoreExtraKey, Object> extraData) {
            // A missing or expired ad makes show return with no callback to the mediation layer.
            if (interstitialAd == null || !interstitialAd.isValid())
                return;
            //设置广告的监听器
            interstitialAd.setListener(adListener);
            interstitialAd.show();
        }

        @Override
        public boolean hasDestroyed() {
            // Also true before any load has succeeded, since the field starts out null.
            return interstitialAd == null;
        }

        @Override
        public void onDestroy() {
            if (interstitialAd != null) {
                // Detaching adListener keeps late Klevin events from reaching mTTAdatperCallback
                // after destroy.
                interstitialAd.setListener(null);
                interstitialAd = null;
            }
        }

        public void loadAd() {
            long rdposId = 0;
            try {
                // For example "123" becomes 123L; a non-numeric or null id throws
                // NumberFormatException, reports 40025 and sends no request.
                rdposId = Long.valueOf(KlevinInterstitialAdapter.this.getAdSlotId());
            } catch (Exception e) {
                KlevinInterstitialAdapter.this.notifyAdFailed(new AdError(40025, "ad slotId error!", 40025, "ad slotId error!"));
                return;
            }
            InterstitialAdRequest.Builder builder = new InterstitialAdRequest.Builder();
            // Asks Klevin for exactly one ad at the parsed position id.
            builder.setAdCount(1)
                    .setPosId(rdposId);
            InterstitialAd.load(builder.build(), new InterstitialAd.InterstitialAdLoadListener() {
                @Override
                public void onAdLoadError(int err, String msg) {
                    Logger.d("TTMediationSDK", "klevin_interstitial ad load err: " + err + " " + msg);
                    // Klevin's code and message are used unchanged for both code/message pairs of
                    // the AdError.
                    KlevinInterstitialAdapter.this.notifyAdFailed(new AdError(err, msg, err, msg));
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    // loaded and interstitialAd are set before notifyAdLoaded, so isReady() is
                    // already true when the mediation layer reacts to the load.
                    loaded = true;
                    Logger.d("TTMediationSDK", "klevin_interstitial ad loaded");
                    interstitialAd = ad;
                    outerAdapter().notifyAdLoaded(KlevinInterstitialVideoAd.this);
                }
            });

        }

        /**
         * Attached in showAd. Each callback logs first, then forwards only when mTTAdatperCallback
         * implements ITTAdapterInterstitialListener, because getListener casts without checking.
         */
        InterstitialAd.InterstitialAdListener adListener = new InterstitialAd.InterstitialAdListener() {
            @Override
            public void onAdClick() {
                Logger.d("TTMediationSDK", "klevin_interstitialAd_onAdClick");
                if (mTTAdatperCallback instanceof ITTAdapterInterstitialListener) {
                    getListener().onInterstitialAdClick();
                }
            }

            @Override
            public void onAdError(int err, String msg) {
                Logger.d("TTMediationSDK", "klevin_interstitialAd_onAdError");
            }

            @Override
            public void onAdShow() {
                Logger.d("TTMediationSDK", "klevin_interstitialAd_onAdShow");
                if (mTTAdatperCallback instanceof ITTAdapterInterstitialListener) {
                    getListener().onInterstitialShow();
                }
            }

            @Override
            public void onAdClosed() {
                Logger.d("TTMediationSDK", "klevin_interstitialAd_onAdClosed");
                if (mTTAdatperCallback instanceof ITTAdapterInterstitialListener) {
                    getListener().onInterstitialClosed();
                }
            }
        };

        private ITTAdapterInterstitialListener getListener() {
            return (ITTAdapterInterstitialListener) mTTAdatperCallback;
        }

        /**
         * Gives the anonymous load listener a handle on the enclosing adapter instance.
         */
        final KlevinInterstitialAdapter outerAdapter() {
            return KlevinInterstitialAdapter.this;
        }
    }


    @Override
    public String getAdNetWorkName() {
        return "klevin";
    }

    @Override
    public String getSdkVersion() {
        return KlevinManager.getVersion();
    }

    /**
     * Only the most recent ad is held, and destroy acts on this one.
     */
    private KlevinInterstitialVideoAd videoAd;

    /**
     * A null extra skips loading and fails with 30002.
     */
    @Override
    public void loadAd(Context context, Map<String, Object> extra) {
        // validate that the slot id is numeric before loading
        try {
            Long.valueOf(getAdSlotId());
        } catch (Exception e) {
            notifyAdFailed(new AdError(40025, "ad slotId error!", 40025, "ad slotId error!"));
            return;
        }
        if (extra != null) {
            videoAd = new KlevinInterstitialVideoAd();
            videoAd.loadAd();
        } else {
            notifyAdFailed(new AdError(30002, AdError.getMessage(30002)));
        }
    }

    @Override
    public void destroy() {
        // Does nothing when loadAd was never called or stopped before creating an ad, since
        // videoAd is then still null.
        if (videoAd != null) {
            videoAd.onDestroy();
        }
    }
}
