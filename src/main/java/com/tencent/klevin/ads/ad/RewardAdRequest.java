/*
 * A reward ad request that adds a mute flag and a reward trigger to the shared fields; the trigger
 * defaults to 5 seconds and mute to false.
 */
package com.tencent.klevin.ads.ad;

public class RewardAdRequest extends AdRequest {
    boolean autoMute;
    int rewardTrigger = 5;

    public static class Builder extends AdRequest.Builder<Builder> {
        private boolean autoMute;
        private int rewardTrigger = 5;

        /**
         * The video starts muted.
         */
        public Builder autoMute(boolean autoMute) {
            this.autoMute = autoMute;
            return this;
        }

        /**
         * Seconds of play after which the reward is given.
         */
        public Builder setRewardTrigger(int seconds) {
            this.rewardTrigger = seconds;
            return this;
        }

        public RewardAdRequest build() {
            // fill sets the position and count, and then the two reward fields are copied across.
            RewardAdRequest request = fill(new RewardAdRequest());
            request.autoMute = autoMute;
            request.rewardTrigger = rewardTrigger;
            return request;
        }
    }
}
