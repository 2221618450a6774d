/*
 * Drives a splash ad end to end under Robolectric. A local AdServer serves the app config, the ad
 * and its files; the adapter initializes and loads through it; SplashAdActivity is then built from
 * the intent that the show call starts. All tests share one HostListener, whose events list
 * records each callback in order, so every wait and assertion counts entries in that one list.
 * show must run before a test touches activity or skip(). setUp points the SDK at the server
 * through a system property, and tearDown stops the server.
 */
package com.tencent.klevin.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.bytedance.msdk.adapter.HostListener;
import com.bytedance.msdk.adapter.klevin.KlevinAdapterConfiguration;
import com.bytedance.msdk.adapter.klevin.KlevinSplashAdapter;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.base.TTBaseAd;
import com.tencent.klevin.Await;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.R;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import adserver.AdServer;

/**
 * Native graphics mode is set so that Bitmap encoding and decoding run for real rather than being
 * shadowed, which the PNG creative needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashAdActivityTest {
    /**
     * Collects adapter callbacks and loaded ads. The thresholds 1, 2 and 3 in show assume that no
     * other callbacks arrive in between.
     */
    private final HostListener host = new HostListener(null);
    private AdServer server;
    private SplashAdActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        server.addApp("app1", "{}");
        // Must be set before initAdn runs in show, because that is where the SDK learns the server
        // address.
        System.setProperty(KlevinSdk.SERVER_PROPERTY, server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Uses >= rather than == so that an extra event arriving early cannot make the wait miss its
     * moment.
     */
    private void awaitEvents(final int count) throws Exception {
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.events.size() >= count;
            }
        });
    }

    /**
     * Encodes a blank 36x64 bitmap as a PNG that decodes, unlike the zero bytes the failing test
     * serves.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Loads a splash ad through the adapter, shows it and drives the started screen until it answers. */
    private void show(byte[] creative) throws Exception {
        // Initialization finishes asynchronously, and its first event ("success" in the expected
        // lists) must arrive before loading.
        new KlevinAdapterConfiguration().initAdn(RuntimeEnvironment.getApplication(),
                Collections.<String, Object>singletonMap("app_id", "app1"), host);
        awaitEvents(1);
        // The ad's JSON points its image at the served creative, using the URL that addFile
        // returns.
        Sspservice.Ad ad = AdServer.newAd(401, "{\"image\":{\"url\":\"" + server.addFile("s.png", creative) + "\"}}");
        // A download URL and a package name make this an app ad, so a tap can start an APK
        // download.
        ad.adm.downloadUrl = server.addFile("game.apk", new byte[100]);
        ad.adm.packageName = "com.example.game";
        // Registered under slot 7 to match mAdSlotId below, so the load request finds it.
        server.addAd(7, ad);
        KlevinSplashAdapter adapter = new KlevinSplashAdapter();
        adapter.mLoadListener = host;
        adapter.mGMAdSlotSplash = new AdSlot();
        adapter.mAdSlotId = "7";
        adapter.loadAd(RuntimeEnvironment.getApplication(), Collections.<String, Object>emptyMap());
        // Event 2 is "onAdLoaded 1", after which the loaded ad sits at index 0 of host.ads.
        awaitEvents(2);
        TTBaseAd loaded = host.ads.get(0);
        loaded.mTTAdatperCallback = host;
        loaded.showSplashAd(null);
        // showSplashAd starts the activity by intent; Robolectric records the intent, and setup()
        // runs create, start and resume with it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        activity = Robolectric.buildActivity(SplashAdActivity.class, started).setup().get();
        // Event 3 is onAdShow, or onAdShowFail for a creative that cannot be shown.
        awaitEvents(3);
    }

    private TextView skip() {
        return activity.findViewById(R.id.klevin_tv_skip);
    }

    @Test
    public void shownAdCountsDownAndClosesWhenTheTimeRunsOut() throws Exception {
        show(png());
        // Trace of the countdown: the label starts at 5. After 4500 ms of main looper time it
        // reads 1 and the screen is still open. One more second passes the 5 s mark and finishes
        // the activity.
        assertEquals("跳过 5", skip().getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals("跳过 1", skip().getText().toString());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("success", "onAdLoaded 1", "onAdShow", "onAdDismiss"), host.events);
        // Tracking requests complete off the main thread, so they are polled rather than asserted
        // at once.
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.records("GET /track/imp?type=ad_imp").size() == 1
                        && server.records("GET /track/close").size() == 1;
            }
        });
    }

    @Test
    public void tapStartsTheDownloadWithoutConfirmAndSkipClosesAfterSkip() throws Exception {
        show(png());
        // A tap on the image counts as a click and starts the APK download immediately with no
        // confirm dialog, as the single download-start request proves.
        activity.findViewById(R.id.klevin_iv_splash).performClick();
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.records("GET /track/download?type=ad_apk_download_start&scene=ad_download").size() == 1;
            }
        });
        assertEquals(1, server.records("GET /track/click?type=ad_click").size());
        // Both taps together must yield exactly one onAdSkip and one onAdDismiss in the list
        // asserted below.
        skip().performClick();
        skip().performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("success", "onAdLoaded 1", "onAdShow", "onAdClicked", "onAdSkip", "onAdDismiss"),
                host.events);
    }

    @Test
    public void creativeThatCannotShowFailsTheShow() throws Exception {
        // A thousand zero bytes do not decode as an image, so the show fails with code 3001 and
        // the activity finishes.
        show(new byte[1000]);
        assertEquals(Arrays.asList("success", "onAdLoaded 1", "onAdShowFail 3001"), host.events);
        assertTrue(activity.isFinishing());
        // A tap on the failed screen must add no event, so the count stays at 3.
        activity.findViewById(R.id.klevin_iv_splash).performClick();
        assertEquals(3, host.events.size());
    }
}
