/*
 * Loads and shows a Sigmob splash ad for the mediation layer. loadAd checks the slot and the
 * extras, reads an optional load timeout from key "ad_load_timeout", and creates an inner
 * SigmobSplashAd. Its loadSplashAd builds a WindSplashAdRequest and starts a load-only request.
 * The SDK then reports through the inner listener, which turns load results into notifyAdLoaded or
 * notifyAdFailed and forwards show, click and close to the adapter callback. The mediation layer
 * shows the ad later through showSplashAd, which acts only once the Sigmob ad reports ready.
 * timeoutMs is set in loadAd and read by getFetchDelaySeconds during the same load.
 */
package com.bytedance.msdk.adapter.sigmob;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.bytedance.msdk.adapter.ad.GMSplashBaseAdapter;
import com.bytedance.msdk.adapter.listener.ITTAdapterSplashAdListener;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdErrorUtil;
import com.bytedance.msdk.base.TTBaseAd;
import com.sigmob.windad.Splash.WindSplashAD;
import com.sigmob.windad.Splash.WindSplashADListener;
import com.sigmob.windad.Splash.WindSplashAdRequest;
import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAds;

import java.util.Map;

public class SigmobSplashAdapter extends GMSplashBaseAdapter {

    /**
     * Replaced by a new instance on each load that has extras; this instance is the one handed to
     * notifyAdLoaded.
     */
    private SigmobSplashAd splashAd;
    /**
     * Kept so the inner ad can check for an Activity, because the WindSplashAD constructor takes
     * one.
     */
    private Context context;

    //Load timeout in milliseconds, the default is 3s, passed to Sigmob as at least 1s
    private int timeoutMs = 3000;

    @Override
    public void loadAd(Context context, Map<String, Object> localExtra) {
        super.loadAd(context, localExtra);
        this.context = context;
        if (mGMAdSlotSplash == null) {
            notifyLoadFailBecauseGMAdSlotIsNull();
            return;
        }

        // Loading starts only when extras are present. With null extras no request is made and the
        // load fails with 30002.
        if (localExtra != null) {
            //read the load timeout from the extras
            timeoutMs = localExtra.containsKey("ad_load_timeout") ? (int) localExtra.get("ad_load_timeout") : timeoutMs;
            splashAd = new SigmobSplashAd();
            splashAd.loadSplashAd();
        } else {
            notifyAdFailed(new AdError(30002, AdError.getMessage(30002)));
        }
    }


    @Override
    public String getAdNetWorkName() {
        return "sigmob";
    }

    /**
     * Does nothing; the Sigmob ad is released only through the inner ad's onDestroy.
     */
    @Override
    public void destroy() {

    }

    /**
     * The ad object for one load attempt: it holds the Sigmob splash and its listener, and answers
     * the ready and destroyed queries from the mediation layer.
     */
    class SigmobSplashAd extends TTBaseAd {

        /**
         * Null before a request is built and again after onDestroy; isReady, hasDestroyed and
         * showSplashAd all depend on it.
         */
        WindSplashAD splashAD;


        void loadSplashAd() {
            // The Sigmob splash is built from an Activity. With any other Context no request is
            // made and the load fails with 30002.
            if (SigmobSplashAdapter.this.context instanceof Activity) {
                WindSplashAdRequest sigmobSplashAdRequest = new WindSplashAdRequest(SigmobSplashAdapter.this.getAdSlotId(), SigmobSplashAdapter.this.mGMAdSlotSplash.getUserID(), null);
                // The fetch delay is in whole seconds derived from timeoutMs, e.g. 3000 ms gives 3
                // and 2500 ms gives 2.
                sigmobSplashAdRequest.setFetchDelay(SigmobSplashAdapter.this.getFetchDelaySeconds());
                splashAD = new WindSplashAD((Activity) SigmobSplashAdapter.this.context, sigmobSplashAdRequest, listener);
                // Only loads; nothing is displayed until showSplashAd supplies a container.
                splashAD.loadAdOnly();
            } else {
                SigmobSplashAdapter.this.notifyAdFailed(AdErrorUtil.obtainAdError(30002, AdError.getMessage(30002)));
            }


        }

        final SigmobSplashAdapter getOuterAdapter() {
            return SigmobSplashAdapter.this;
        }

        private ITTAdapterSplashAdListener getAdListener() {
            return (ITTAdapterSplashAdListener) mTTAdatperCallback;
        }

        /**
         * Created as a field initializer, so it already exists when loadSplashAd passes it to the
         * WindSplashAD constructor.
         */
        WindSplashADListener listener = new WindSplashADListener() {
            @Override
            public void onSplashAdSuccessLoad() {
                Log.e("TTMediationSDK", "sigmob_splash_onSplashAdSuccessLoad");
                getOuterAdapter().notifyAdLoaded(SigmobSplashAd.this);
            }

            @Override
            public void onSplashAdFailToLoad(WindAdError windAdError, String placementId) {
                // A null error from Sigmob is reported as no fill with code 20001.
                if (null != windAdError) {
                    Log.e("TTMediationSDK", "sigmob_splash_onSplashAdFailToLoad  err_code:" + windAdError.getErrorCode() + "  err_msg:" + windAdError.getMessage());
                    // The mapped error keeps its code, but its message is replaced with Sigmob's
                    // own text; if the mapping returns null, that null is what notifyAdFailed
                    // receives.
                    AdError error = AdErrorUtil.getSigmobError(windAdError.getErrorCode(), windAdError.getMessage());
                    if (null != error) {
                        error.message = windAdError.getMessage();
                    }
                    SigmobSplashAdapter.this.notifyAdFailed(error);
                } else {
                    SigmobSplashAdapter.this.notifyAdFailed(AdErrorUtil.obtainAdError(20001, "load success, but no ad fill !"));
                }

            }

            @Override
            public void onSplashAdSuccessPresent() {
                Log.e("TTMediationSDK", "sigmob_splash_onSplashAdSuccessPresent");
                //onAdShow()
                if (mTTAdatperCallback instanceof ITTAdapterSplashAdListener) {
                    getAdListener().onAdShow();
                }
            }

            @Override
            public void onSplashAdClicked() {
                Log.e("TTMediationSDK", "sigmob_splash_onSplashAdClicked");
                //onAdClicked()
                if (mTTAdatperCallback instanceof ITTAdapterSplashAdListener) {
                    getAdListener().onAdClicked();
                }
            }

            @Override
            public void onSplashClosed() {
                Log.e("TTMediationSDK", "sigmob_splash_onSplashClosed");
                //onAdDismiss()
                if (mTTAdatperCallback instanceof ITTAdapterSplashAdListener) {
                    getAdListener().onAdDismiss();
                }
            }
        };


        @Override
        public boolean isReady() {
            // Not ready before a load or after onDestroy; otherwise Sigmob's own readiness
            // decides.
            if (splashAD != null) {
                return splashAD.isReady();
            }
            return false;
        }

        @Override
        public boolean hasDestroyed() {
            return splashAD == null;
        }

        @Override
        public void onDestroy() {
            splashAD = null;
        }

        @Override
        public void showSplashAd(ViewGroup container) {
            // Does nothing if the ad was destroyed, is not ready, or no container is given.
            if (splashAD != null && splashAD.isReady() && container != null) {
                // The container is emptied before it is handed to Sigmob for display.
                container.removeAllViews();
                splashAD.showAd(container);
            }
        }
    }

    @Override
    public String getSdkVersion() {
        return WindAds.getVersion();
    }

    /**
     * Converts the load timeout from milliseconds into whole seconds, at least 1.
     */
    private int getFetchDelaySeconds() {
        // Integer division truncates, so 1999 ms gives 1 and 3500 ms gives 3; zero and negative
        // values also give 1.
        if (timeoutMs < 1000) {
            return 1;
        }
        return timeoutMs / 1000;
    }
}
