/*
 * Loads and shows Klevin rewarded video ads for the mediation layer. loadAd reads the slot's video
 * option and creates a KlevinRewardVideo. Its loadRewardAd parses the slot id, works out the mute
 * flag and requests one ad through RewardAd.load. On load, the ad is stored and reported as
 * loaded, and a video-cache event with code 30010 is reported at once. showAd attaches adListener,
 * which turns Klevin's show, error, click, reward, close, complete and skip events into
 * GMRewardedAdListener calls.
 */
package com.bytedance.msdk.adapter.klevin;

import android.app.Activity;
import android.content.Context;

import com.bytedance.msdk.adapter.TTAbsAdLoaderAdapter;
import com.bytedance.msdk.adapter.util.Logger;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.TTAdConstant;
import com.bytedance.msdk.api.TTVideoOption;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdListener;
import com.bytedance.msdk.base.TTBaseAd;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.ad.RewardAdRequest;

import java.util.Map;

public class KlevinRewardVideoAdapter extends TTAbsAdLoaderAdapter {
    public static final String TAG = "KlevinRewardVideoAdapter";
    /**
     * Wraps one Klevin RewardAd; rewardAd stays null until the load succeeds and is nulled again
     * by onDestroy.
     */
    class KlevinRewardVideo extends TTBaseAd {

        private RewardAd rewardAd;
        private boolean loaded;
        @Override
        public boolean isReady() {
            return loaded && rewardAd != null && rewardAd.isValid();
        }

        @Override
        public boolean adnHasAdVideoCachedApi() {
            return true;
        }

        @Override
        public void showAd(Activity activity, Map<TTAdConstant.GroMoreExtraKey, Object> extraData) {
            try {
                // Returns with no callback unless a load succeeded and the ad is still held and
                // valid.
                if (!isReady() || rewardAd == null || !rewardAd.isValid())
                    return;
                rewardAd.setListener(adListener);
                rewardAd.show();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }

        @Override
        public boolean hasDestroyed() {
            return rewardAd == null;
        }

        @Override
        public void onDestroy() {
            if (rewardAd != null) {
                rewardAd.setListener(null);
                rewardAd = null;
            }
        }

        /**
         * Each callback forwards only when mTTAdatperCallback is a GMRewardedAdListener, because
         * getListener casts without checking.
         */
        RewardAd.RewardAdListener adListener = new RewardAd.RewardAdListener() {
            @Override
            public void onAdShow() {
                Logger.d("TTMediationSDK", "klevin_reward ad onAdShow");
                if (mTTAdatperCallback instanceof GMRewardedAdListener) {
                    getListener().onRewardedAdShow();
                }
            }

            @Override
            public void onAdError(int err, String msg) {
                Logger.d("TTMediationSDK", "klevin_reward ad onAdError");
                if (mTTAdatperCallback instanceof GMRewardedAdListener) {
                    getListener().onVideoError();
                }
            }

            @Override
            public void onAdClick() {
                Logger.d("TTMediationSDK", "klevin_reward ad onAdClick");
                if (mTTAdatperCallback instanceof GMRewardedAdListener) {
                    getListener().onRewardClick();
                }
            }

            @Override
            public void onReward() {
                Logger.d("TTMediationSDK", "klevin_reward ad onReward");
                if (mTTAdatperCallback instanceof GMRewardedAdListener) {

                    // The amount and name come from the mediation ad slot, not from Klevin, and
                    // rewardVerify returns true, so each Klevin onReward is reported as a verified
                    // reward.
                    RewardItem rewardItem = new RewardItem() {
                        @Override
                        public float getAmount() {
                            return KlevinRewardVideoAdapter.this.mAdSlot.getRewardAmount();
                        }

                        @Override
                        public String getRewardName() {
                            return KlevinRewardVideoAdapter.this.mAdSlot.getRewardName();
                        }

                        @Override
                        public boolean rewardVerify() {
                            return true;
                        }

                        @Override
                        public Map<String, Object> getCustomData() {
                            return null;
                        }
                    };
                    getListener().onRewardVerify(rewardItem);
                }
            }

            @Override
            public void onAdClosed() {
                Logger.d("TTMediationSDK", "klevin_reward ad onAdClosed");
                if (mTTAdatperCallback instanceof GMRewardedAdListener) {
                    getListener().onRewardedAdClosed();
                }
            }

            @Override
            public void onVideoComplete() {
                Logger.d("TTMediationSDK", "klevin_reward ad onVideoComplete");
                if (mTTAdatperCallback instanceof GMRewardedAdListener) {
                    getListener().onVideoComplete();
                }
            }

            @Override
            public void onAdSkip() {
                Logger.d("TTMediationSDK", "klevin_reward ad onAdSkip");
                if (mTTAdatperCallback instanceof GMRewardedAdListener) {
                    getListener().onSkippedVideo();
                }
            }
        };

        private GMRewardedAdListener getListener() {
            return (GMRewardedAdListener) mTTAdatperCallback;
        }

        private void loadRewardAd() {
            long rdposId = 0;
            try {
                // For example "8001" becomes 8001L; a non-numeric or null slot id reports 40025
                // and sends no request.
                rdposId = Long.valueOf(KlevinRewardVideoAdapter.this.getAdSlotId());
            } catch (Exception e) {
                KlevinRewardVideoAdapter.this.notifyAdFailed(new AdError(40025, "ad slotId error!", 40025, "ad slotId error!"));
                return;
            }

            boolean unMute;
            // With no video option, unMute is false and autoMute(true) is requested. With an
            // option, autoMute equals isMuted(): for example, isMuted() false gives unMute true
            // and therefore autoMute(false).
            if (videoOption == null) {
                unMute = false;
            } else {
                unMute = !videoOption.isMuted();
            }
            RewardAdRequest.Builder builder = new RewardAdRequest.Builder();
            // Requests one ad at the parsed position id, with a fixed reward trigger value.
            builder.autoMute(!unMute)
                    .setRewardTrigger(5)
                    .setPosId(rdposId)
                    .setAdCount(1);
            RewardAd.load(builder.build(), new RewardAd.RewardAdLoadListener() {
                @Override
                public void onAdLoadError(int err, String msg) {
                    Logger.i("TTMediationSDK", "klevin_ ad load err: " + err + " " + msg);
                    KlevinRewardVideoAdapter.this.notifyAdFailed(new AdError(err, msg, err, msg));
                }

                @Override
                public void onAdLoaded(RewardAd ad) {
                    // loaded, express mode and rewardAd are all set before notifyAdLoaded, so
                    // isReady() is already true when the mediation layer sees the load.
                    loaded = true;
                    setExpressAd(true);
                    Logger.i("TTMediationSDK", "klevin_reward ad loaded");
                    rewardAd = ad;
                    outerAdapter().notifyAdLoaded(KlevinRewardVideo.this);
                    // Reports the video-cache step in the same callback, right after
                    // notifyAdLoaded, with code 30010.
                    outerAdapter().notifyAdVideoCache(KlevinRewardVideo.this, new AdError(30010, "sdk no cache callback "));
                }
                @Override
                public void onVideoPrepared(RewardAd ad) {

                }
            });
        }

        final KlevinRewardVideoAdapter outerAdapter() {
            return KlevinRewardVideoAdapter.this;
        }
    }

    /**
     * Only the latest ad is held, and destroy acts on this one.
     */
    private KlevinRewardVideo rewardVideo;
    /**
     * Captured in loadAd before loading so loadRewardAd can read the mute preference; it is null
     * when the slot has no video option.
     */
    private TTVideoOption videoOption;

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
        // mAdSlot must be non-null here, since it is used before extraObject is checked.
        videoOption = mAdSlot.getTTVideoOption();
        // A null extraObject skips loading and fails with 30002.
        if (extraObject != null) {
            rewardVideo = new KlevinRewardVideo();
            rewardVideo.loadRewardAd();
        } else {
            notifyAdFailed(new AdError(30002, AdError.getMessage(30002)));
        }
    }

    @Override
    public void destroy() {
        // Does nothing when no ad was ever created.
        if (rewardVideo != null) {
            rewardVideo.onDestroy();
        }
    }
}
