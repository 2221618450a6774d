/*
 * Keeps the reward and splash listeners in static volatile fields, set before an ad screen starts
 * and read by that screen, so each write is visible to the reading thread.
 */
package com.tencent.klevin.ads.core;

import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.ad.SplashAd;

/**
 * Hands the app's listener from an ad's show() to the screen it starts.
 */
public class AdManager {
    private static volatile RewardAd.RewardAdListener rewardAdListener;
    private static volatile SplashAd.SplashAdListener splashAdListener;

    public static void setRewardAdListener(RewardAd.RewardAdListener listener) {
        rewardAdListener = listener;
    }

    public static RewardAd.RewardAdListener getRewardAdListener() {
        return rewardAdListener;
    }

    public static void setSplashAdListener(SplashAd.SplashAdListener listener) {
        splashAdListener = listener;
    }

    public static SplashAd.SplashAdListener getSplashAdListener() {
        return splashAdListener;
    }

    /**
     * The reward screen is done with its listener.
     */
    public static void release() {
        // Clears only the reward listener; the splash listener stays set until it is replaced.
        rewardAdListener = null;
    }
}
