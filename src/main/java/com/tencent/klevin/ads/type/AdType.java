/*
 * Names the four ad kinds, each with the label used for it in event reports.
 */
package com.tencent.klevin.ads.type;

public enum AdType {
    REWARD_AD("EncourageAD"),
    INTERSTITIAL_AD("InterstitialAD"),
    SPLASH_AD("SplashAD"),
    NATIVE_AD("NativeAD");

    final String reportName;

    AdType(String reportName) {
        this.reportName = reportName;
    }
}
