/*
 * Robolectric tests for AdmobRewardVideoAdapter against a RewardedAd whose static ADS map decides
 * which ad unit ids load and what reward they give. load wires the adapter to a silent
 * HostListener, loads within loadAd and hands back the first loaded ad, and each test checks the
 * full event sequence.
 */
package com.bytedance.msdk.adapter.admob;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.bytedance.msdk.adapter.HostListener;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.TTVideoOption;
import com.bytedance.msdk.base.TTBaseAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdmobRewardVideoAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final HostListener host = new HostListener(null);

    /**
     * Returns null when nothing loaded, leaving only the failure event; otherwise the ad's
     * callback is set to host so show events land in the same list.
     */
    private TTBaseAd load(String adUnitId) {
        AdmobRewardVideoAdapter adapter = new AdmobRewardVideoAdapter();
        adapter.mLoadListener = host;
        adapter.mAdSlot = new AdSlot().setTTVideoOption(new TTVideoOption(true));
        adapter.mAdSlotId = adUnitId;
        adapter.loadAd(activity, Collections.<String, Object>emptyMap());
        if (host.ads.isEmpty()) {
            return null;
        }
        TTBaseAd ad = host.ads.remove(0);
        ad.mTTAdatperCallback = host;
        return ad;
    }

    @Test
    public void loadsAndShowsThroughToTheReward() {
        RewardedAd.ADS.put("unit1", new RewardItem("coin", 5));
        TTBaseAd ad = load("unit1");
        ad.showAd(activity, null);
        assertEquals(Arrays.asList("onAdLoaded 1", "onAdVideoCache 30010",
                "onRewardedAdShow", "onRewardVerify coin 5.0 true", "onRewardedAdClosed"), host.events);
    }

    @Test
    public void reportsTheMappedLoadFailureAndTheShowFailure() {
        RewardedAd.ADS.put("unit1", new RewardItem("coin", 5));
        // An id absent from ADS fails first with 20001 and leaves nothing in ads, so the unit1
        // load that follows still yields the first ad.
        load("none");
        TTBaseAd ad = load("unit1");
        // Finishing the activity before showAd makes the show fail, reported as
        // onRewardedAdShowFail 40046.
        activity.finish();
        ad.showAd(activity, null);
        assertEquals(Arrays.asList("onAdFailed 20001", "onAdLoaded 1", "onAdVideoCache 30010",
                "onRewardedAdShowFail 40046"), host.events);
    }
}
