/*
 * The parent of every Klevin ad type. It holds the loaded AdInfo, judges whether the ad may still
 * be shown, and builds and launches the library screen that shows it.
 */
package com.tencent.klevin.ads.ad;

import android.content.Context;
import android.content.Intent;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.config.AdConfig;

/**
 * A loaded ad: usable once, while its creative is on disk and its tracking has not expired.
 */
abstract class BaseAd {
    final AdInfo adInfo;

    BaseAd(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public boolean isValid() {
        // The age is measured in milliseconds from the load time. With an expiry of 1800 s, the ad
        // stays valid while the age is below 1,800,000 ms.
        long age = System.currentTimeMillis() - adInfo.getLoadTime();
        // The isPresent check makes an ad invalid once screen() has marked it shown, even if its
        // file remains on disk.
        return adInfo.isCached() && !adInfo.isPresent() && adInfo.isCreativeFileExists()
                && age < AdConfig.getInstance().getExpireSeconds() * 1000;
    }

    /**
     * The intent for the ad's screen (an activity of the library), with the ad as "adInfo"; the
     * ad counts as shown from here on.
     */
    Intent screen(Class<?> activity) {
        // The ad is marked before the intent is built, so isValid is already false when the screen
        // starts.
        adInfo.setPresent();
        Context context = KlevinSdk.getInstance().getContext();
        return new Intent(context, activity).putExtra("adInfo", adInfo)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    void start(Intent intent) {
        KlevinSdk.getInstance().getContext().startActivity(intent);
    }
}
