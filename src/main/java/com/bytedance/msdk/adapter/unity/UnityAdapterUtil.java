/*
 * Translates Unity Ads initialization, load and show error enums into the mediation layer's
 * AdError. Each of the three static methods switches on the enum and picks a code and a message
 * template. It fills the template with "unity" and appends a comma and the caller's detail text.
 * Unlisted values fall to a default with code 0 and a fixed message that drops the detail.
 */
package com.bytedance.msdk.adapter.unity;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdErrorUtil;
import com.unity3d.ads.UnityAds;

public class UnityAdapterUtil {
    /**
     * A null enum makes the switch throw NullPointerException. For AD_BLOCKER_DETECTED with detail
     * "d", the result has code 30004 and the formatted ad-blocker text followed by ",d".
     */
    public static AdError initErrorMsg(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String detail) {
        switch (unityAdsInitializationError) {
            case INTERNAL_ERROR:
                return new AdError(30007,
                        AdError.messageFormat("{0} sdk internal error ",
                                "unity") + "," + detail);
            case AD_BLOCKER_DETECTED:
                return new AdError(30004,
                        AdError.messageFormat("{0} sdk ad blocker ",
                                "unity") + "," + detail);
            case INVALID_ARGUMENT:
                return new AdError(30002,
                        AdError.messageFormat("{0} sdk params error !!",
                                "unity") + "," + detail);
            default:
                return AdErrorUtil.obtainAdError(0,
                        "unknown error!");
        }
    }
    /**
     * The full-video adapter passes the placement id and the SDK message joined by ", " as the
     * detail. A NO_FILL for placement p with message m therefore yields code 20001 and text ending
     * in ",p, m".
     */
    public static AdError loadErrorMsg(UnityAds.UnityAdsLoadError unityAdsLoadError, String detail) {
        switch (unityAdsLoadError) {
            case INITIALIZE_FAILED:
                return new AdError(30001,
                        AdError.messageFormat("{0} sdk not initialized !!!! ",
                                "unity") + "," + detail);
            case INVALID_ARGUMENT:
                return new AdError(30002,
                        AdError.messageFormat("{0} sdk params error !!",
                                "unity") + "," + detail);
            case INTERNAL_ERROR:
                return new AdError(30007,
                        AdError.messageFormat("{0} sdk internal error ",
                                "unity") + "," + detail);
            case NO_FILL:
                return new AdError(20001,
                        AdError.messageFormat("{0} sdk ad no fill",
                                "unity") + "," + detail);
            case TIMEOUT:
                return new AdError(4011,
                        AdError.messageFormat("{0} sdk ad load time out",
                                "unity") + "," + detail);
            default:
                return AdErrorUtil.obtainAdError(0,
                        "unknown error!");
        }
    }
    /**
     * Several show failures share one code: VIDEO_PLAYER_ERROR, NOT_READY and ALREADY_SHOWING all
     * give 30006 and differ only in their message. A caller that needs the exact cause must
     * compare the enum itself, as the full-video adapter does for VIDEO_PLAYER_ERROR.
     */
    public static AdError showErrorMsg(UnityAds.UnityAdsShowError unityAdsShowError, String detail) {
        switch (unityAdsShowError) {
            case INVALID_ARGUMENT:
                return new AdError(30002,
                        AdError.messageFormat("{0} sdk params error !!",
                                "unity") + "," + detail);
            case INTERNAL_ERROR:
                return new AdError(30007,
                        AdError.messageFormat("{0} sdk internal error ",
                                "unity") + "," + detail);
            case VIDEO_PLAYER_ERROR:
                return new AdError(30006,
                        AdError.messageFormat("{0} sdk video player error",
                                "unity") + "," + detail);
            case NOT_READY:
                return new AdError(30006,
                        AdError.messageFormat("{0} sdk show not ready",
                                "unity") + "," + detail);
            // Loss of connection gets its own code, 44404, separate from the SDK-side failures.
            case NO_CONNECTION:
                return new AdError(44404,
                        AdError.messageFormat("{0} sdk error no net",
                                "unity") + "," + detail);
            case ALREADY_SHOWING:
                return new AdError(30006,
                        AdError.messageFormat("{0} sdk ad show error already showing",
                                "unity") + "," + detail);
            // Uses the same code 30001 and the same text as INITIALIZE_FAILED in loadErrorMsg.
            case NOT_INITIALIZED:
                return new AdError(30001,
                        AdError.messageFormat("{0} sdk not initialized !!!! ",
                                "unity") + "," + detail);
            default:
                return AdErrorUtil.obtainAdError(0,
                        "unknown error!");
        }
    }
}
