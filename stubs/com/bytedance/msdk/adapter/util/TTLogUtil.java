// Stand-in of the mediation host (the app-side layer that loads the adapters): plain, only what the adapters use.
package com.bytedance.msdk.adapter.util;

public class TTLogUtil {
    /** the log prefix naming the host's slot and the network's slot */
    public static String getTagThirdLevelById(String rit, String adSlotId) {
        return "[" + rit + "|" + adSlotId + "] ";
    }
}
