// Stand-in of the mediation host (the app-side layer that loads the adapters): plain, only what the adapters use.
package com.bytedance.msdk.adapter.listener;

public interface ITTAdapterBannerAdListener {
    void onAdClicked();

    void onAdLeftApplication();
}
