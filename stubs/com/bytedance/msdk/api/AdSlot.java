// Stand-in of the mediation host (the app-side layer that loads the adapters): plain, only what the adapters use.
package com.bytedance.msdk.api;

/** What the host asks of one load: who, the reward, the video option, the native style and count. */
public class AdSlot {
    private String userID;
    private String rewardName;
    private float rewardAmount;
    private TTVideoOption ttVideoOption;
    private int adStyleType;
    private int adCount = 1;

    public AdSlot setUserID(String userID) {
        this.userID = userID;
        return this;
    }

    public AdSlot setReward(String rewardName, float rewardAmount) {
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
        return this;
    }

    public AdSlot setTTVideoOption(TTVideoOption ttVideoOption) {
        this.ttVideoOption = ttVideoOption;
        return this;
    }

    public AdSlot setAdStyleType(int adStyleType) {
        this.adStyleType = adStyleType;
        return this;
    }

    public AdSlot setAdCount(int adCount) {
        this.adCount = adCount;
        return this;
    }

    public String getUserID() {
        return userID;
    }

    public String getRewardName() {
        return rewardName;
    }

    public float getRewardAmount() {
        return rewardAmount;
    }

    public TTVideoOption getTTVideoOption() {
        return ttVideoOption;
    }

    public int getAdStyleType() {
        return adStyleType;
    }

    public int getAdCount() {
        return adCount;
    }
}
