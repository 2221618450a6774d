/*
 * Robolectric tests for the Unity init, full-video and banner adapters against a UnityAds whose
 * static GAME_IDS, ADS and CLICKS decide which game ids initialize, which placements load and with
 * what completion state, and which get clicked. The host is subclassed to note the thread each
 * onAdLoaded arrives on. Banner loads retry on the adapter's own thread until the SDK is
 * initialized, so those tests alternate between advancing the main looper and sleeping until the
 * events arrive.
 */
package com.bytedance.msdk.adapter.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bytedance.msdk.adapter.HostListener;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.base.TTBaseAd;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UnityAdaptersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** the threads the host heard of loaded ads on */
    private final List<String> loadedOn = new CopyOnWriteArrayList<>();
    /**
     * Records the thread name before delegating, so the banner test can check which thread the
     * loaded callback came on.
     */
    private final HostListener host = new HostListener(null) {
        @Override
        public void onAdLoaded(List<TTBaseAd> loaded) {
            loadedOn.add(Thread.currentThread().getName());
            super.onAdLoaded(loaded);
        }
    };
    /**
     * Loads pass game1 as their app id; UnityAds counts as initialized only once game1 is in
     * GAME_IDS.
     */
    private final Map<String, Object> extra = Collections.<String, Object>singletonMap("tt_ad_network_config_appid", "game1");

    /** held here: the retry handler holds the adapter weakly */
    private UnityBannerAdapter retrying;

    @Before
    public void setUp() {
        UnityAds.GAME_IDS.clear();
        UnityAds.ADS.clear();
        UnityAds.CLICKS.clear();
    }

    private void initAdn(String appId) {
        new UnityAdapterConfiguration().initAdn(activity, Collections.<String, Object>singletonMap("app_id", appId), host);
    }

    @Test
    public void initAdnReportsSuccessOrFailureForAMissingAppId() {
        // A null app id fails with 30012, while initAdn with game1 reports success even before
        // game1 is added to GAME_IDS.
        initAdn(null);
        initAdn("game1");
        UnityAds.GAME_IDS.add("game1");
        assertEquals(Arrays.asList("fail 30012", "success"), host.events);
        assertTrue(UnityAds.isInitialized());
        UnityFullVideoAdapter adapter = new UnityFullVideoAdapter();
        adapter.mLoadListener = host;
        // Empty and null extras both lack an app id and both report onAdFailed 40009.
        adapter.loadAd(activity, Collections.<String, Object>emptyMap());
        adapter.loadAd(activity, null);
        assertEquals("a load without an app id stops at its failure",
                Arrays.asList("fail 30012", "success", "onAdFailed 40009", "onAdFailed 40009"), host.events);
    }

    @Test
    public void fullVideoLoadsAndShowsOnceThenFailsToShow() {
        initAdn("game1");
        UnityAds.GAME_IDS.add("game1");
        // COMPLETED or SKIPPED decides whether a show reports onVideoComplete or onSkippedVideo;
        // the entry in CLICKS adds a click to video1's show.
        UnityAds.ADS.put("video1", UnityAds.UnityAdsShowCompletionState.COMPLETED);
        UnityAds.CLICKS.add("video1");
        UnityAds.ADS.put("video2", UnityAds.UnityAdsShowCompletionState.SKIPPED);
        TTBaseAd completed = loadFullVideo("video1");
        TTBaseAd skipped = loadFullVideo("video2");
        // An unknown placement fails with 20001 and returns null.
        loadFullVideo("none");
        completed.showAd(activity, null);
        skipped.showAd(activity, null);
        // Showing video1 a second time fails with 30006.
        completed.showAd(activity, null);
        assertEquals(Arrays.asList("success", "onAdLoaded 1", "onAdVideoCache 30010", "onAdLoaded 1", "onAdVideoCache 30010",
                "onAdFailed 20001",
                "onFullVideoAdShow", "onFullVideoAdClick", "onVideoComplete", "onFullVideoAdClosed",
                "onFullVideoAdShow", "onSkippedVideo", "onFullVideoAdClosed",
                "onFullVideoAdShowFail 30006"), host.events);
    }

    private TTBaseAd loadFullVideo(String placementId) {
        UnityFullVideoAdapter adapter = new UnityFullVideoAdapter();
        adapter.mLoadListener = host;
        adapter.mAdSlotId = placementId;
        adapter.loadAd(activity, extra);
        if (host.ads.isEmpty()) {
            return null;
        }
        TTBaseAd ad = host.ads.remove(0);
        ad.mTTAdatperCallback = host;
        return ad;
    }

    private UnityBannerAdapter loadBanner(String placementId) {
        UnityBannerAdapter adapter = new UnityBannerAdapter();
        adapter.mLoadListener = host;
        adapter.mGMAdSlotBanner = new AdSlot();
        adapter.mAdSlotId = placementId;
        adapter.loadAd(activity, extra);
        return adapter;
    }

    @Test
    public void bannerLoadsItsViewOrReportsTheMappedFailure() {
        initAdn("game1");
        UnityAds.GAME_IDS.add("game1");
        UnityAds.ADS.put("banner1", UnityAds.UnityAdsShowCompletionState.COMPLETED);
        loadBanner("banner1");
        // An unknown banner placement fails with 4.
        loadBanner("none");
        assertEquals(Arrays.asList("success", "onAdLoaded 1", "onAdFailed 4"), host.events);
        // The loaded banner's view is a BannerView; once the ad's callback is the host, clicking
        // it reports a click and leaving the application.
        assertTrue(host.ads.get(0).getAdView() instanceof BannerView);
        host.ads.get(0).mTTAdatperCallback = host;
        host.ads.get(0).getAdView().performClick();
        assertEquals(Arrays.asList("success", "onAdLoaded 1", "onAdFailed 4", "onAdClicked", "onAdLeftApplication"), host.events);
    }

    @Test
    public void bannerRetriesUntilTheSdkIsInitialized() throws InterruptedException {
        initAdn("game1");
        UnityAds.ADS.put("banner1", UnityAds.UnityAdsShowCompletionState.COMPLETED);
        retrying = loadBanner("banner1");
        // Four retry rounds without game1 in GAME_IDS add nothing beyond the init success.
        waitRetries(4);
        assertEquals(Collections.singletonList("success"), host.events);
        UnityAds.GAME_IDS.add("game1");
        // Once game1 is added, a later retry loads the banner; the loop gives up after 100 rounds.
        for (int i = 0; i < 100 && host.ads.isEmpty(); i++) {
            waitRetries(1);
        }
        assertEquals(Arrays.asList("success", "onAdLoaded 1"), host.events);
        assertEquals("the view is made on the UI thread", Looper.getMainLooper().getThread().getName(), loadedOn.get(0));
    }

    @Test
    public void bannerFailsWhenTheSdkIsStillNotInitializedAfterItsRetries() throws InterruptedException {
        initAdn("game1");
        retrying = loadBanner("banner1");
        // Waits up to 400 rounds for the banner's failure, which reports 30001 once its retries
        // run out; the two extra rounds check that nothing follows.
        for (int i = 0; i < 400 && host.events.size() < 2; i++) {
            waitRetries(1);
        }
        waitRetries(2);
        assertEquals(Arrays.asList("success", "onAdFailed 30001"), host.events);
    }

    /** lets the retries, 50 ms apart on the adapter's own thread, run */
    private static void waitRetries(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // idleFor only moves the main looper's clock; the real sleep lets the adapter's thread
            // catch up.
            Thread.sleep(20);
        }
    }
}
