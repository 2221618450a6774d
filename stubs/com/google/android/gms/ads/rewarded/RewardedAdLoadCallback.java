// Stand-in of the Google Mobile Ads SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }

    /** 0 internal error, 1 invalid request, 2 network error, 3 no fill */
    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
