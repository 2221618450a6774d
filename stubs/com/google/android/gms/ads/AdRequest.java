// Stand-in of the Google Mobile Ads SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
