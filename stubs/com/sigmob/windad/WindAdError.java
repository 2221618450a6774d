// Stand-in of the Sigmob ad SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.sigmob.windad;

public class WindAdError {
    private final int errorCode;
    private final String message;

    public WindAdError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /** the placement has no ad */
    public static WindAdError noAd(String placementId) {
        return new WindAdError(404, "no ad for " + placementId);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "WindAdError{" + errorCode + ", " + message + "}";
    }
}
