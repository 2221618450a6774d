// Stand-in of the Sigmob ad SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.sigmob.windad.natives;

import android.content.Context;

import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAds;

import java.util.ArrayList;
import java.util.List;

/** Loads up to the asked count of the native ads its placement has. */
public class WindNativeUnifiedAd {

    public interface NativeAdLoadListener {
        void onFeedAdLoad(String placementId);

        void onError(WindAdError error, String placementId);
    }

    private final WindNativeAdRequest request;
    private List<NativeADData> ads;

    public WindNativeUnifiedAd(Context context, WindNativeAdRequest request) {
        this.request = request;
    }

    public void loadAd(NativeAdLoadListener listener) {
        String placementId = request.getPlacementId();
        // This is read at once from WindAds.NATIVE_ADS, while the real SDK fetches the ads over
        // the network and calls back later.
        List<NativeADData> registered = WindAds.NATIVE_ADS.get(placementId);
        if (registered == null) {
            listener.onError(WindAdError.noAd(placementId), placementId);
            return;
        }
        ads = new ArrayList<>(registered.subList(0, Math.min(request.adCount, registered.size())));
        listener.onFeedAdLoad(placementId);
    }

    public List<NativeADData> getNativeADDataList() {
        return ads;
    }

    public void destroy() {
        ads = null;
    }
}
