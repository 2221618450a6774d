// Stand-in of the mediation host (the app-side layer that loads the adapters): plain, only what the adapters use.
package com.bytedance.msdk.api;

public interface TTNativeAdListener {
    void onAdShow();

    void onAdClick();
}
