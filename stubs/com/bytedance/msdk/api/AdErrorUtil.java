// Stand-in of the mediation host (the app-side layer that loads the adapters): plain, only what the adapters use.
package com.bytedance.msdk.api;

/** Turns the networks' errors into the host's. */
public class AdErrorUtil {

    public static AdError obtainAdError(int code, String message) {
        return new AdError(code, message);
    }

    /** Sigmob's code and message are kept as the network's; the host sees a load failure. */
    public static AdError getSigmobError(int code, String message) {
        return new AdError(20005, "load fail", code, message);
    }

    /** AdMob load codes: 0 internal error, 1 invalid request, 2 network error, 3 no fill. */
    public static AdError getAdmobError(int code) {
        int hostCode = code == 3 ? 20001 : code == 2 ? 44404 : code == 1 ? 30002 : 30007;
        return new AdError(hostCode, AdError.getMessage(hostCode), code, null);
    }
}
