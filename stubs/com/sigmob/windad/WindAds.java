// Stand-in of the Sigmob ad SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.sigmob.windad;

import com.sigmob.windad.natives.NativeADData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WindAds {
    /** placements (or bids' ad markups) that have a splash or rewarded ad */
    public static final Set<String> ADS = new HashSet<>();
    /** placements whose rewarded ad the viewer clicks */
    public static final Set<String> CLICKS = new HashSet<>();
    /** placements that have native ads, with the ads */
    public static final Map<String, List<NativeADData>> NATIVE_ADS = new HashMap<>();

    public static String getVersion() {
        // This stub returns fixed text, while the real SDK returns its version.
        return "stand-in";
    }
}
