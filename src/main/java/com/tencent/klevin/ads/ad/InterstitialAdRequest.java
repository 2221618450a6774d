/*
 * Carries only the shared position and count; build copies them into a new request.
 */
package com.tencent.klevin.ads.ad;

public class InterstitialAdRequest extends AdRequest {

    public static class Builder extends AdRequest.Builder<Builder> {
        public InterstitialAdRequest build() {
            return fill(new InterstitialAdRequest());
        }
    }
}
