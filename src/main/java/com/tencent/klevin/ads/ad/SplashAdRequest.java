/*
 * Carries a splash ad's wait time in milliseconds, 3000 unless the builder sets another value,
 * alongside the common request fields that the base builder fills.
 */
package com.tencent.klevin.ads.ad;

public class SplashAdRequest extends AdRequest {
    int waitTime = 3000;

    public static class Builder extends AdRequest.Builder<Builder> {
        private int waitTime = 3000;

        /**
         * Milliseconds the app waits for the ad before onTimeOut.
         */
        public Builder setWaitTime(int waitTime) {
            this.waitTime = waitTime;
            return this;
        }

        public SplashAdRequest build() {
            SplashAdRequest request = fill(new SplashAdRequest());
            // This is set after fill, so the builder's value replaces the new request's own
            // default.
            request.waitTime = waitTime;
            return request;
        }
    }
}
