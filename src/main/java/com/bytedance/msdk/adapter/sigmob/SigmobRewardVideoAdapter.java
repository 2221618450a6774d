/*
 * Adapts the Sigmob rewarded video SDK to the mediation layer's rewarded ad interface. loadAd
 * stores the context and creates a SigmobRewardVideo. Its loadRewardVideo takes the bidding path
 * when getAdm() is non-empty and the plain path otherwise, and both paths build their SDK ad from
 * an Activity context and attach one shared listener. That listener sets the adLoaded flag,
 * reports load, cache and failure to the adapter, and forwards playback events to the rewarded
 * listener. isReady, showAd and hasDestroyed repeat the same getAdm() test, so it must give the
 * same answer at load and at show for the matching SDK object to be used.
 */
package com.bytedance.msdk.adapter.sigmob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.msdk.adapter.TTAbsAdLoaderAdapter;
import com.bytedance.msdk.adapter.util.Logger;
import com.bytedance.msdk.adapter.util.TTLogUtil;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdErrorUtil;
import com.bytedance.msdk.api.TTAdConstant;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdListener;
import com.bytedance.msdk.base.TTBaseAd;
import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAds;
import com.sigmob.windad.bidding.WindBiddingRewardedAd;
import com.sigmob.windad.rewardedVideo.WindRewardAdRequest;
import com.sigmob.windad.rewardedVideo.WindRewardInfo;
import com.sigmob.windad.rewardedVideo.WindRewardedVideoAd;
import com.sigmob.windad.rewardedVideo.WindRewardedVideoAdListener;

import java.util.Map;

/**
 * Sigmob rewarded video adapter. Each loadAd call with a non-null map creates a new
 * SigmobRewardVideo and starts its load; a null map fails with 30002.
 */
public class SigmobRewardVideoAdapter extends TTAbsAdLoaderAdapter {


    public static final String TAG = "SigmobRewardVideoAdapter";
    /**
     * Set by loadAd before any ad is created; both load paths require it to be an Activity.
     */
    private Context context;

    /**
     * Holds the ad from the latest loadAd; each call replaces it.
     */
    private SigmobRewardVideo rewardVideo;

    /**
     * One rewarded ad. As an inner class it reads the outer context and reports through the outer
     * adapter. At most one of the two SDK fields is filled per load, chosen by the adm test. The
     * adLoaded flag is set only by the listener and is combined with that object's readiness in
     * isReady.
     */
    class SigmobRewardVideo extends TTBaseAd {

        //是否加载成功
        private boolean adLoaded;

        private WindRewardedVideoAd rewardedVideoAd;
        private WindBiddingRewardedAd biddingRewardedAd;

        /**
         * A plain cast. Every caller first checks that mTTAdatperCallback is a
         * GMRewardedAdListener, so a callback of another type is never cast.
         */
        private GMRewardedAdListener getRewardListener() {
            return (GMRewardedAdListener) mTTAdatperCallback;
        }

        /**
         * Always true; the cache notice itself is sent from onVideoAdLoadSuccess below.
         */
        @Override
        public boolean adnHasAdVideoCachedApi() {
            return true;
        }

        private void showWithBid(Activity activity, Map<TTAdConstant.GroMoreExtraKey, Object> extraData) {

            try {
                if (isReady()) {
                    if (biddingRewardedAd != null) {
                        biddingRewardedAd.show(activity, null);
                        Logger.e("TTMediationSDK", "SigmobRewardVideoAdapter --- showWithBid");
                    }

                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        private void loadWithBid(String adm) {
            // The SDK constructor takes an Activity, so with any other Context nothing is
            // requested and the load fails with 30002.
            if (context instanceof Activity) {
                // The request holds the slot id and user id, while the adm token goes to loadAd
                // instead. The listener is set before loading because load results arrive only
                // through it.
                WindRewardAdRequest request = new WindRewardAdRequest(getAdSlotId(),
                        mAdSlot.getUserID(), null);
                biddingRewardedAd = new WindBiddingRewardedAd((Activity) context, request);
                biddingRewardedAd.setWindRewardedVideoAdListener(videoAdListener);
                biddingRewardedAd.loadAd(adm);
            } else {
                notifyAdFailed(AdErrorUtil.obtainAdError(30002, AdError.getMessage(30002)));
            }

        }

        /**
         * Picks the load path from getAdm(). For example, a null or empty adm goes to
         * loadWithoutBid, and any non-empty token goes to loadWithBid.
         */
        private void loadRewardVideo() {
            if(!TextUtils.isEmpty(getAdm())){
                Logger.d("TTMediationSDK", TTLogUtil.getTagThirdLevelById(getAdapterRit(), getAdSlotId())+"loadAdWithBid......SigmobRewardVideoAdapter...loadAd start....adm:" + getAdm());
                loadWithBid(getAdm());
            }else{
                Logger.d("TTMediationSDK", TTLogUtil.getTagThirdLevelById(getAdapterRit(), getAdSlotId())+"loadAdWithoutBid......SigmobRewardVideoAdapter...loadAd start....");
                loadWithoutBid();
            }
        }

        private void showWithoutBid(Activity activity, Map<TTAdConstant.GroMoreExtraKey, Object> extraData) {
            // Same guards and exception handling as showWithBid, applied to the plain SDK ad.
            try {
                if (isReady()) {
                    if (rewardedVideoAd !=null){
                        rewardedVideoAd.show(activity, null);
                        Logger.e("TTMediationSDK", "SigmobRewardVideoAdapter --- showWithoutBid");
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        /**
         * Plain counterpart of loadWithBid, with the same Activity requirement and failure code
         * 30002; here loadAd takes no token.
         */
        private void loadWithoutBid() {
            if (context instanceof Activity){
                WindRewardAdRequest request = new WindRewardAdRequest(getAdSlotId(),
                        mAdSlot.getUserID(), null);
                rewardedVideoAd = new WindRewardedVideoAd((Activity) context, request);
                rewardedVideoAd.setWindRewardedVideoAdListener(videoAdListener);
                rewardedVideoAd.loadAd();
            } else {
                notifyAdFailed(AdErrorUtil.obtainAdError(30002, AdError.getMessage(30002)));
            }

        }

        @Override
        public boolean isReady() {
            // Both the listener's adLoaded flag and the SDK's own isReady must hold on the object
            // picked by the adm test. For example, a non-empty adm with only the plain ad loaded
            // gives false.
            if (!TextUtils.isEmpty(getAdm())) {
                return adLoaded && biddingRewardedAd != null && biddingRewardedAd.isReady();
            } else {
                return adLoaded && rewardedVideoAd != null && rewardedVideoAd.isReady();
            }
        }

        @Override
        public void showAd(Activity activity, Map<TTAdConstant.GroMoreExtraKey, Object> extraData) {
            if (!TextUtils.isEmpty(getAdm())) {
                showWithBid(activity, extraData);
            } else {
                showWithoutBid(activity, extraData);
            }
        }

        /**
         * Created together with the SigmobRewardVideo, before loadRewardVideo runs, so both load paths
         * register this same listener.
         */
        WindRewardedVideoAdListener videoAdListener = new WindRewardedVideoAdListener() {
            @Override
            public void onVideoAdLoadSuccess(String placementId) {
                // setExpressAd(true) also runs on preload success, so whichever callback arrives
                // marks the ad as express. This callback reports the video cached rather than
                // loaded.
                setExpressAd(true);
                adLoaded = true;
                getAdapter().notifyAdVideoCache(SigmobRewardVideo.this, null);
            }

            @Override
            public void onVideoAdPreLoadFail(String placementId) {
                adLoaded = false;
                // A preload failure is reported as 20005, with the placement id attached as extra
                // detail.
                notifyAdFailed(new AdError(20005, "load fail", 0, placementId));
            }

            @Override
            public void onVideoAdPreLoadSuccess(String placementId) {
                // Preload success is what reports the ad as loaded to the adapter.
                setExpressAd(true);
                adLoaded = true;
                getAdapter().notifyAdLoaded(SigmobRewardVideo.this);
            }

            @Override
            public void onVideoAdPlayStart(String placementId) {
                if (mTTAdatperCallback instanceof GMRewardedAdListener) {
                    getRewardListener().onRewardedAdShow();
                }

            }

            @Override
            public void onVideoAdPlayEnd(String placementId) {
                // Playback end sends completion and then a reward verification that always reports
                // true. The reward name and amount are read from the slot, and no custom data is
                // given.
                if (mTTAdatperCallback instanceof GMRewardedAdListener) {
                    getRewardListener().onVideoComplete();
                    getRewardListener().onRewardVerify(new RewardItem() {
                        @Override
                        public boolean rewardVerify() {
                            return true;
                        }

                        @Override
                        public String getRewardName() {
                            return mAdSlot.getRewardName();
                        }

                        @Override
                        public float getAmount() {
                            return mAdSlot.getRewardAmount();
                        }

                        @Override
                        public Map<String, Object> getCustomData() {
                            return null;
                        }

                    });
                }
            }

            @Override
            public void onVideoAdPlayError(WindAdError error, String placementId) {
                if (mTTAdatperCallback instanceof GMRewardedAdListener) {
                    getRewardListener().onVideoError();
                }
            }

            @Override
            public void onVideoAdLoadError(WindAdError error, String placementId) {
                // Mapped as in the native adapter's load error: a non-null SDK error goes through
                // getSigmobError and gets the SDK's message, and a null one becomes 20001.
                adLoaded = false;
                AdError adError;
                if (error != null) {
                    adError = AdErrorUtil.getSigmobError(error.getErrorCode(), error.getMessage());
                    if (adError != null) {
                        adError.message = error.getMessage();
                    }
                } else {
                    adError = AdErrorUtil.obtainAdError(20001, "load success, but no ad fill !");
                }
                notifyAdFailed(adError);
            }

            @Override
            public void onVideoAdClicked(String placementId) {
                if (mTTAdatperCallback instanceof GMRewardedAdListener) {
                    getRewardListener().onRewardClick();
                }
            }

            @Override
            public void onVideoAdClosed(WindRewardInfo windRewardInfo, String placementId) {
                if (mTTAdatperCallback instanceof GMRewardedAdListener) {
                    getRewardListener().onRewardedAdClosed();
                }
            }
        };


        @Override
        public void onDestroy() {
            if (rewardedVideoAd != null) {
                rewardedVideoAd.setWindRewardedVideoAdListener(null);
                rewardedVideoAd = null;
            }

            if (biddingRewardedAd != null) {
                biddingRewardedAd.setWindRewardedVideoAdListener(null);
                biddingRewardedAd = null;
            }

        }
        @Override
        public boolean hasDestroyed() {
            if (!TextUtils.isEmpty(getAdm())) {
                return biddingRewardedAd==null;
            } else {
                return rewardedVideoAd==null;
            }
        }

        /**
         * Lets the anonymous listener reach the outer adapter's notify methods.
         */
        final SigmobRewardVideoAdapter getAdapter() {
            return SigmobRewardVideoAdapter.this;
        }

    }

    @Override
    public void destroy() {

    }

    @Override
    public String getAdNetWorkName() {
        return "sigmob";
    }

    @Override
    public String getSdkVersion() {
        return  WindAds.getVersion();
    }

    @Override
    public void loadAd(Context context, Map<String, Object> map) {
        // The context is stored before the ad is created because loadWithBid and loadWithoutBid
        // test it during loadRewardVideo.
        this.context = context;
        // A null map skips loading and fails with 30002.
        if (map != null) {
            rewardVideo = new SigmobRewardVideo();
            rewardVideo.loadRewardVideo();
        } else {
            notifyAdFailed(new AdError(30002, AdError.getMessage(30002)));
        }

    }
}
