// Stand-in of the Unity Ads SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.unity3d.services.banners;

import android.content.Context;

/** a banner's size in dp */
public class UnityBannerSize {
    final int width;
    final int height;

    UnityBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** the standard banner */
    public static UnityBannerSize getDynamicSize(Context context) {
        // Always 320x50; the SDK sizes by screen width.
        return new UnityBannerSize(320, 50);
    }
}
