/*
 * Fills the inherited request fields for this network: flat id 8 plus the given app id, app key
 * and slot id.
 */
package com.bytedance.msdk.adapter.sigmob;

import com.bytedance.msdk.api.TTNetworkRequestInfo;

public class SigmobNetworkRequestInfo extends TTNetworkRequestInfo {
    public SigmobNetworkRequestInfo(String appId, String key, String slot) {
        mAdNetworkFlatFromId = 8;
        mAppId = appId;
        mAppKey = key;
        mAdNetworkSlotId = slot;
    }
}
