// Stand-in of the Google Mobile Ads SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.google.android.gms.ads.rewarded;

/** what the viewer earns */
public class RewardItem {
    private final String type;
    private final int amount;

    public RewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
