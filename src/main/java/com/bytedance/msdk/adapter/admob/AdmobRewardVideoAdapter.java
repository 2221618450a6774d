/*
 * Loads and shows AdMob rewarded video ads for the mediation layer. loadAd stores the context and,
 * when extra params are given, creates an inner ad object. That object builds a RewardedAd for the
 * slot id, applies the slot's video option and requests the ad, and the load callback reports
 * success or failure through the outer adapter. Once the ad is loaded, showAd shows it with one
 * callback that logs each event and forwards open, close, reward and show-failure events to the
 * listener when that listener is a GMRewardedAdListener.
 */
package com.bytedance.msdk.adapter.admob;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.bytedance.msdk.adapter.TTAbsAdLoaderAdapter;
import com.bytedance.msdk.adapter.util.Logger;
import com.bytedance.msdk.adapter.util.TTLogUtil;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdErrorUtil;
import com.bytedance.msdk.api.TTAdConstant;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdListener;
import com.bytedance.msdk.base.TTBaseAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Map;

public class AdmobRewardVideoAdapter extends TTAbsAdLoaderAdapter {

    /**
     * Holds the context from the latest loadAd call; the inner ad reads it when it builds the
     * RewardedAd, so a later load replaces it for any ad built after that.
     */
    private Context context;

    @Override
    public String getAdNetWorkName() {
        return "admob";
    }

    @Override
    public String getSdkVersion() {
        // Reports the AdMob SDK's version string at runtime rather than a constant.
        return MobileAds.getVersionString();
    }

    @Override
    public void loadAd(Context context, Map<String, Object> localExtraParams) {
        this.context = context;
        // Nothing is loaded when localExtraParams is null, and the load fails with 30002.
        if(localExtraParams != null) {
            // Each load creates a new inner ad object, so each request gets its own RewardedAd and
            // its own show callback.
            new AdmobRewardVideo().loadRewardedAd();
        } else {
            notifyAdFailed(new AdError(30002, AdError.getMessage(30002)));
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Non-static inner class, so it reaches the adapter's context, slot data and notify methods
     * through AdmobRewardVideoAdapter.this.
     */
    class AdmobRewardVideo extends TTBaseAd {

        RewardedAd rewardedAd;

        private GMRewardedAdListener getRewardedListener() {
            // The cast is unchecked; each caller in the show callback first tests instanceof
            // GMRewardedAdListener, because a callback of another type would throw
            // ClassCastException here.
            return (GMRewardedAdListener) mTTAdatperCallback;
        }

        void loadRewardedAd() {
            // context is set in loadAd, so this must run only after loadAd has stored it.
            rewardedAd = new RewardedAd(context, AdmobRewardVideoAdapter.this.getAdSlotId());
            // Applies the slot's video option, with null as the second argument, before the
            // request is built.
            AdmobAdapterUtils.setAdmobVideoOption(AdmobRewardVideoAdapter.this.mAdSlot.getTTVideoOption(), null);
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdFailedToLoad(int errorCode) {
                    AdmobRewardVideoAdapter.this.notifyAdFailed(AdErrorUtil.getAdmobError(errorCode));
                }

                @Override
                public void onRewardedAdLoaded() {
                    getAdapter().notifyAdLoaded(AdmobRewardVideo.this);
                    // Cache notification is sent right after the loaded event, with code 30010 and
                    // a message saying the SDK has no cache callback, so listeners always get both
                    // events in that order.
                    getAdapter().notifyAdVideoCache(AdmobRewardVideo.this, new AdError(30010, "sdk no cache callback "));
                }
            };
            rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        }

        @Override
        public boolean hasDestroyed() {
            // Reports destroyed while no RewardedAd exists, so it turns false once loadRewardedAd
            // has run.
            return rewardedAd == null;
        }

        @Override
        public boolean isReady() {
            if (rewardedAd != null) {
                // Ready only after AdMob reports the ad as loaded, so a pending or failed request
                // gives false.
                return rewardedAd.isLoaded();
            }
            return false;
        }

        @Override
        public void showAd(Activity activity, Map<TTAdConstant.GroMoreExtraKey, Object> localExtraParams) {
            // When the ad is not ready, nothing is shown and no show-failure event is sent.
            if (rewardedAd != null && isReady()) {
                rewardedAd.show(activity, rewardedAdCallback);
            }
        }

        final AdmobRewardVideoAdapter getAdapter() {
            return AdmobRewardVideoAdapter.this;
        }

        /**
         * Created once per ad object along with it, so every show event for that ad goes through
         * this single callback.
         */
        RewardedAdCallback rewardedAdCallback = new RewardedAdCallback() {
            @Override
            public void onRewardedAdOpened() {
                Logger.d("ADMOB_EVENT",
                        TTLogUtil.getTagThirdLevelById(AdmobRewardVideoAdapter.this.getAdapterRit(), AdmobRewardVideoAdapter.this.getAdSlotId()) + "Admob--AdmobRewardVideoAdapter广告--onRewardedAdOpened ");
                if (mTTAdatperCallback instanceof GMRewardedAdListener) {
                    getRewardedListener().onRewardedAdShow();
                }
            }

            @Override
            public void onRewardedAdClosed() {
                Logger.d("ADMOB_EVENT",
                        TTLogUtil.getTagThirdLevelById(AdmobRewardVideoAdapter.this.getAdapterRit(), AdmobRewardVideoAdapter.this.getAdSlotId()) + "Admob--AdmobRewardVideoAdapter广告--onRewardedAdClosed ");
                if (mTTAdatperCallback instanceof GMRewardedAdListener) {
                    getRewardedListener().onRewardedAdClosed();
                }
            }

            @Override
            public void onUserEarnedReward(@NonNull final RewardItem rewardItem) {
                Logger.d("ADMOB_EVENT",
                        TTLogUtil.getTagThirdLevelById(AdmobRewardVideoAdapter.this.getAdapterRit(), AdmobRewardVideoAdapter.this.getAdSlotId()) + "Admob--AdmobRewardVideoAdapter广告--onUserEarnedReward ");
                if (mTTAdatperCallback instanceof GMRewardedAdListener) {
                    // Wraps AdMob's reward in the mediation RewardItem: amount and type pass
                    // through, verification always returns true, and custom data is null.
                    getRewardedListener().onRewardVerify(new com.bytedance.msdk.api.reward.RewardItem() {
                        @Override
                        public float getAmount() {
                            return rewardItem.getAmount();
                        }

                        @Override
                        public String getRewardName() {
                            return rewardItem.getType();
                        }

                        @Override
                        public boolean rewardVerify() {
                            return true;
                        }

                        @Override
                        public Map<String, Object> getCustomData() {
                            return null;
                        }
                    });
                }
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                if (mTTAdatperCallback instanceof GMRewardedAdListener) {
                    // Reports mediation code 40046 with its message and carries AdMob's errorCode
                    // alongside it.
                    getRewardedListener().onRewardedAdShowFail(new AdError(40046, AdError.getMessage(40046),
                            errorCode, null));
                }
                Logger.d("TTMediationSDK", TTLogUtil.getTagThirdLevelById(AdmobRewardVideoAdapter.this.getAdapterRit(), AdmobRewardVideoAdapter.this.getAdSlotId()) + "AdmobRewardVideo -> onRewardedAdFailedToShow....." + AdError.getMessage(errorCode));
            }
        };
    }
}
