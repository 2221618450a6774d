// Stand-in of the Google Mobile Ads SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.google.android.gms.ads;

/** how the ads' videos play */
public final class VideoOptions {
    private final boolean startMuted;

    private VideoOptions(Builder builder) {
        startMuted = builder.startMuted;
    }

    public static final class Builder {
        private boolean startMuted = true;

        public Builder setStartMuted(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(this);
        }
    }
}
