// Stand-in of the mediation host (the app-side layer that loads the adapters): plain, only what the adapters use.
package com.bytedance.msdk.api;

/** Which network, app and slot a request goes to. */
public abstract class TTNetworkRequestInfo {
    protected int mAdNetworkFlatFromId;
    protected String mAppId;
    protected String mAppKey;
    protected String mAdNetworkSlotId;
}
