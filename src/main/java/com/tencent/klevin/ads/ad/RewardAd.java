/*
 * Loads reward ads through AdLoader and opens the matching screen on show. The request is kept
 * with the ad because show passes its reward trigger and mute flag to the screen as extras. The
 * listener is handed to AdManager just before the start.
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.core.AdManager;
import com.tencent.klevin.ads.loader.AdLoader;
import com.tencent.klevin.ads.view.InteractiveActivity;
import com.tencent.klevin.ads.view.RewardAdActivity;

/**
 * A reward ad: a video (RewardAdActivity) or a playable page (InteractiveActivity).
 */
public class RewardAd extends BaseAd {
    /**
     * Kept so that show can read rewardTrigger and autoMute when it builds the intent.
     */
    private final RewardAdRequest request;
    private RewardAdListener listener;

    private RewardAd(RewardAdRequest request, AdInfo adInfo) {
        super(adInfo);
        this.request = request;
    }

    /**
     * The creative is cached before onAdLoaded, so onVideoPrepared follows at once.
     */
    public static void load(final RewardAdRequest request, final RewardAdLoadListener listener) {
        AdLoader.load(request.posId, request.adCount, new AdLoader.Callback() {
            @Override
            public void onLoaded(AdInfo adInfo) {
                RewardAd ad = new RewardAd(request, adInfo);
                // onAdLoaded always comes before onVideoPrepared, both for the same ad and in the
                // same call.
                listener.onAdLoaded(ad);
                listener.onVideoPrepared(ad);
            }

            @Override
            public void onError(int code, String message) {
                listener.onAdLoadError(code, message);
            }
        });
    }

    public void setListener(RewardAdListener listener) {
        this.listener = listener;
    }

    public void show() {
        AdManager.setRewardAdListener(listener);
        // Using equals on the literal treats a null type as a video; only "compression" selects
        // the playable screen.
        boolean playable = "compression".equals(adInfo.getResType());
        // The screen receives the reward trigger in seconds and the mute flag under the keys
        // "adRewardTrigger" and "autoMute".
        start(screen(playable ? InteractiveActivity.class : RewardAdActivity.class)
                .putExtra("adRewardTrigger", request.rewardTrigger)
                .putExtra("autoMute", request.autoMute));
    }

    public interface RewardAdLoadListener {
        void onAdLoadError(int err, String msg);

        void onAdLoaded(RewardAd ad);

        void onVideoPrepared(RewardAd ad);
    }

    public interface RewardAdListener {
        void onAdShow();

        void onAdClick();

        void onAdClosed();

        void onAdError(int err, String msg);

        void onReward();

        void onVideoComplete();

        void onAdSkip();
    }
}
