// Stand-in of the mediation host (the app-side layer that loads the adapters): plain, only what the adapters use.
package com.bytedance.msdk.api.v2.ad.nativeAd;

/** The ids of the views in the host's native ad layout. */
public class GMViewBinder {
    public int logoLayoutId;
    public int mediaViewId;
    public int mainImageId;
    public int groupImage1Id;
    public int groupImage2Id;
    public int groupImage3Id;
}
