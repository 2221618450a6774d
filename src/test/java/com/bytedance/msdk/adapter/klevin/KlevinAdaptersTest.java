/*
 * End-to-end Robolectric tests for the Klevin adapters against a local AdServer. setUp starts the
 * server with app1 known and points KlevinSdk at it through a system property; tearDown stops it.
 * Init and loads finish asynchronously, so helpers count events before acting and wait through
 * Await.until for the expected number more. The tests cover init outcomes, splash timeouts,
 * caching of each kind's creative, the screens that showing opens, and the impression request.
 */
package com.bytedance.msdk.adapter.klevin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bytedance.msdk.adapter.HostListener;
import com.bytedance.msdk.adapter.TTAbsAdLoaderAdapter;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.base.TTBaseAd;
import com.tencent.klevin.Await;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.core.AdErrorCode;
import com.tencent.klevin.ads.core.AdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class KlevinAdaptersTest {
    private final HostListener host = new HostListener(null);
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        server.addApp("app1", "{}");
        // Set before any initAdn so the SDK sends its requests to this server.
        System.setProperty(KlevinSdk.SERVER_PROPERTY, server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void initAdn(String appId) throws Exception {
        // Waits for exactly one new event beyond those already recorded, so repeated calls each
        // wait for their own success or fail.
        final int before = host.events.size();
        new KlevinAdapterConfiguration().initAdn(RuntimeEnvironment.getApplication(),
                Collections.<String, Object>singletonMap("app_id", appId), host);
        awaitEvents(before + 1);
    }

    private void awaitEvents(final int count) throws Exception {
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.events.size() >= count;
            }
        });
    }

    /**
     * events is how many callbacks this load should produce, e.g. 2 for the reward video (loaded
     * plus video cache); the helper waits for them before looking at ads.
     */
    private TTBaseAd load(TTAbsAdLoaderAdapter adapter, long posId, int events) throws Exception {
        adapter.mLoadListener = host;
        adapter.mAdSlot = new AdSlot();
        adapter.mAdSlotId = String.valueOf(posId);
        adapter.loadAd(RuntimeEnvironment.getApplication(), Collections.<String, Object>emptyMap());
        awaitEvents(host.events.size() + events);
        if (host.ads.isEmpty()) {
            return null;
        }
        TTBaseAd ad = host.ads.remove(0);
        ad.mTTAdatperCallback = host;
        return ad;
    }

    @Test
    public void initSucceedsForAKnownAppIdAndFailsForAnEmptyOrRefusedOne() throws Exception {
        // An empty id and one the server doesn't know both report fail 30012; only app1,
        // registered in setUp, succeeds.
        initAdn("");
        initAdn("other");
        initAdn("app1");
        assertEquals(Arrays.asList("fail 30012", "fail 30012", "success"), host.events);
    }

    @Test
    public void splashFailsWhenItsAdComesTooLateOrWithoutExtras() throws Exception {
        initAdn("app1");
        // takes the creative's request and never answers it
        ServerSocket silent = new ServerSocket(0);
        // The splash creative points at that silent socket, so its download hangs and the load can
        // end only by timeout.
        server.addAd(3, AdServer.newAd(401, "{\"image\":{\"url\":\"http://127.0.0.1:" + silent.getLocalPort() + "/s1.jpg\"}}"));
        KlevinSplashAdapter adapter = new KlevinSplashAdapter();
        adapter.mGMAdSlotSplash = new AdSlot();
        adapter.mLoadListener = host;
        adapter.mAdSlotId = "3";
        // Null extras fail the load with 30002 at once.
        adapter.loadAd(RuntimeEnvironment.getApplication(), null);
        // With a 500 ms ad_load_timeout, the hung creative fails the load with 4011 once the
        // paused main looper's clock has moved 500 ms.
        adapter.loadAd(RuntimeEnvironment.getApplication(), Collections.<String, Object>singletonMap("ad_load_timeout", 500));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("success", "onAdFailed 30002", "onAdFailed 4011"), host.events);
        silent.close();
    }

    @Test
    public void eachKindLoadsItsCreativeIntoTheAdCacheAndShowsItsScreen() throws Exception {
        initAdn("app1");
        String video = server.addFile("v1.mp4", new byte[300000]);
        String image = server.addFile("i1.png", new byte[2000]);
        String splash = server.addFile("s1.jpg", new byte[1000]);
        server.addAd(1, AdServer.newAd(101, "{\"video\":{\"url\":\"" + video + "\",\"duration\":15000}}"));
        server.addAd(2, AdServer.newAd(201, "{\"image\":{\"url\":\"" + image + "\"}}"));
        server.addAd(3, AdServer.newAd(401, "{\"image\":{\"url\":\"" + splash + "\"}}"));
        KlevinSplashAdapter splashAdapter = new KlevinSplashAdapter();
        splashAdapter.mGMAdSlotSplash = new AdSlot();

        // Position ids follow addAd: 1 is the video reward ad, which reports loaded and video
        // cache; 2 and 3 report loaded only; 4 has no ad and fails with NO_AD.
        TTBaseAd reward = load(new KlevinRewardVideoAdapter(), 1, 2);
        TTBaseAd interstitial = load(new KlevinInterstitialAdapter(), 2, 1);
        TTBaseAd splashAd = load(splashAdapter, 3, 1);
        load(new KlevinInterstitialAdapter(), 4, 1);
        assertEquals(Arrays.asList("success", "onAdLoaded 1", "onAdVideoCache 30010", "onAdLoaded 1", "onAdLoaded 1",
                "onAdFailed " + AdErrorCode.NO_AD.code), host.events);
        // Loading downloads each creative into the ad cache under the file name from its url, and
        // the video must arrive whole at 300000 bytes.
        List<String> cached = Arrays.asList(KlevinSdk.getInstance().getAdCacheDir().list());
        assertTrue(cached.containsAll(Arrays.asList("v1.mp4", "i1.png", "s1.jpg")));
        assertEquals(300000, new File(KlevinSdk.getInstance().getAdCacheDir(), "v1.mp4").length());

        // Showing starts the ad's screen from the application; the reward intent carries the
        // trigger (5) and autoMute extras, and a reward listener is registered with AdManager.
        reward.showAd(null, null);
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.klevin.ads.view.RewardAdActivity", screen.getComponent().getClassName());
        assertEquals(5, screen.getIntExtra("adRewardTrigger", 0));
        assertTrue(screen.getBooleanExtra("autoMute", false));
        assertTrue(AdManager.getRewardAdListener() != null);
        interstitial.showAd(null, null);
        assertEquals("com.tencent.klevin.ads.view.InterstitialAdActivity",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        splashAd.showSplashAd(null);
        assertEquals("com.tencent.klevin.ads.view.SplashAdActivity",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // A shown ad is no longer ready, so it can't be shown twice.
        assertTrue("shown once", !reward.isReady());

        // the screen's impression, on the ad as the screen receives it
        AdInfo shown = screen.getParcelableExtra("adInfo");
        // Tracking on the AdInfo read back from the intent checks that its tracking urls survive
        // the trip through the intent.
        shown.trackingEvent(AdInfo.SspTracking.EVENT_TRACKING_IMP, null);
        // Tracking is sent asynchronously, so the test waits until the server has recorded the
        // request.
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.records("GET /track/imp").isEmpty();
            }
        });
        // Every macro must be filled: the ad_imp type, -1 for width and height, a 13-digit
        // millisecond time and a one-digit network type.
        assertTrue(server.records("GET /track/imp").get(0),
                server.records("GET /track/imp").get(0).matches("GET /track/imp\\?type=ad_imp&w=-1&h=-1&time=\\d{13}&net=\\d"));
    }
}
