// Stand-in of the Sigmob ad SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.sigmob.windad;

import java.util.Map;

/** what a request asks for: the placement, for a user, with extra options (this stand-in reads the placement only) */
public class WindAdRequest {
    private final String placementId;

    public WindAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
