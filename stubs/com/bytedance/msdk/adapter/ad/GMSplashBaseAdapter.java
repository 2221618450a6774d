// Stand-in of the mediation host (the app-side layer that loads the adapters): plain, only what the adapters use.
package com.bytedance.msdk.adapter.ad;

import com.bytedance.msdk.adapter.TTAbsAdLoaderAdapter;
import com.bytedance.msdk.api.AdSlot;

public abstract class GMSplashBaseAdapter extends TTAbsAdLoaderAdapter {
    public AdSlot mGMAdSlotSplash;
}
