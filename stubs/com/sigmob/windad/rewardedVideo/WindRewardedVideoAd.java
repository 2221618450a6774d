// Stand-in of the Sigmob ad SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.sigmob.windad.rewardedVideo;

import android.app.Activity;

import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAds;

import java.util.Map;

/** A rewarded video: it loads when its placement has an ad, and plays once to the end. */
public class WindRewardedVideoAd {
    protected final String placementId;
    private WindRewardedVideoAdListener listener;
    private boolean ready;

    public WindRewardedVideoAd(Activity activity, WindRewardAdRequest request) {
        this.placementId = request.getPlacementId();
    }

    public void setWindRewardedVideoAdListener(WindRewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        load(placementId);
    }

    /** loads the ad registered under adId */
    protected void load(String adId) {
        ready = WindAds.ADS.contains(adId);
        if (ready) {
            listener.onVideoAdPreLoadSuccess(placementId);
            listener.onVideoAdLoadSuccess(placementId);
        } else {
            listener.onVideoAdLoadError(WindAdError.noAd(adId), placementId);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The whole viewing runs at once and the activity and options are ignored, while the real SDK
     * opens a full-screen player and reports each step as it happens.
     */
    public void show(Activity activity, Map<String, Object> options) {
        ready = false;
        listener.onVideoAdPlayStart(placementId);
        if (WindAds.CLICKS.contains(placementId)) {
            listener.onVideoAdClicked(placementId);
        }
        listener.onVideoAdPlayEnd(placementId);
        listener.onVideoAdClosed(new WindRewardInfo(), placementId);
    }
}
