// Stand-in of the Sigmob ad SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.sigmob.windad.Splash;

import com.sigmob.windad.WindAdRequest;

import java.util.Map;

public class WindSplashAdRequest extends WindAdRequest {
    public WindSplashAdRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, userId, options);
    }

    /** how long, in seconds, the caller waits for the ad; this stand-in answers at once */
    public void setFetchDelay(int seconds) {
    }
}
