// Stand-in of the Google Mobile Ads SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

import java.util.HashMap;
import java.util.Map;

/** One rewarded ad of an ad unit: it loads when the unit has an ad, and shows once. */
public class RewardedAd {
    /** ad units that have an ad, with the reward it gives */
    public static final Map<String, RewardItem> ADS = new HashMap<>();

    private final String adUnitId;
    private RewardItem reward;
    private boolean shown;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Answers at once on the calling thread, while the real SDK loads over the network and calls
     * back later.
     */
    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            callback.onRewardedAdFailedToLoad(1);
        } else if (!ADS.containsKey(adUnitId)) {
            callback.onRewardedAdFailedToLoad(3);
        } else {
            reward = ADS.get(adUnitId);
            callback.onRewardedAdLoaded();
        }
    }

    public boolean isLoaded() {
        return reward != null && !shown;
    }

    /** the viewer watches to the end, earns the reward and closes the ad */
    public void show(Activity activity, RewardedAdCallback callback) {
        // Open, reward and close all fire at once here, while the real ad reports them as the
        // viewer watches.
        if (activity == null || activity.isFinishing()) {
            callback.onRewardedAdFailedToShow(3);
        } else {
            shown = true;
            callback.onRewardedAdOpened();
            callback.onUserEarnedReward(reward);
            callback.onRewardedAdClosed();
        }
    }
}
