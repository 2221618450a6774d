/*
 * Describes a Klevin request for the given app id and position id, tagged with the fixed network
 * id 9.
 */
package com.bytedance.msdk.adapter.klevin;

import com.bytedance.msdk.api.TTNetworkRequestInfo;

public class KlevinNetworkRequestInfo extends TTNetworkRequestInfo {
    public KlevinNetworkRequestInfo(String rdAppId, String rdposId) {
        super();
        mAdNetworkFlatFromId = 9;
        mAppId = rdAppId;
        mAdNetworkSlotId = rdposId;
    }
}
