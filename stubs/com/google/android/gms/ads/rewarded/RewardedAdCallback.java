// Stand-in of the Google Mobile Ads SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    /** 0 internal error, 1 ad reused, 2 not ready, 3 app not in the foreground */
    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
