/*
 * Drives the interstitial ad end to end under Robolectric. setUp points KlevinSdk at a local
 * AdServer, starts the klevin adapter and waits for its "success" event, then serves a 100 by 100
 * red PNG as the creative. show() loads one ad for a position through KlevinInterstitialAdapter,
 * shows it, and returns the Intent the SDK started. Each test builds the activity from that Intent
 * itself and compares the host callbacks in HostListener.events with the tracking requests the
 * server recorded. The main looper only runs when a test idles it, so every timer here fires
 * exactly when the test advances the clock.
 */
package com.tencent.klevin.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bytedance.msdk.adapter.HostListener;
import com.bytedance.msdk.adapter.klevin.KlevinAdapterConfiguration;
import com.bytedance.msdk.adapter.klevin.KlevinInterstitialAdapter;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.base.TTBaseAd;
import com.tencent.klevin.Await;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.R;
import com.tencent.klevin.WebAdPage;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.ClickUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import adserver.AdServer;

/**
 * Native graphics mode makes Bitmap pixels real, so the rounded-corner check can read the
 * transparent corner and the red centre of the shown image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InterstitialScreensTest {
    /**
     * One listener serves as the init, load and show callback for the whole test; it collects both
     * the host events and the loaded ads.
     */
    private final HostListener host = new HostListener(null);
    private AdServer server;
    /**
     * Set in setUp; it goes into each ad's image JSON and into the HTML the web tests expect.
     */
    private String imageUrl;

    @Before
    public void setUp() throws Exception {
        // the clock starts over for each test: forget the taps of tests run before
        Field lastClick = ClickUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, -500L);
        server = new AdServer();
        // Settings served for app1, with confirm_enabled at 0; under these settings an image tap
        // reaches the download-start request with no extra step.
        server.addApp("app1", "{\"confirm_enabled\": 0}");
        // Must be set before initAdn, so the SDK's requests go to this server.
        System.setProperty(KlevinSdk.SERVER_PROPERTY, server.getUrl());
        Context app = RuntimeEnvironment.getApplication();
        // Reports a connected Wi-Fi network to the SDK through Robolectric's ConnectivityManager
        // shadow.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Init finishes on another thread and reports "success" to host, so the test polls for it
        // before loading anything.
        new KlevinAdapterConfiguration().initAdn(app, Collections.<String, Object>singletonMap("app_id", "app1"), host);
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.events.contains("success");
            }
        });
        // Filled with a single colour so the test can tell untouched pixels (pure red) from ones
        // the screen clipped (alpha 0).
        Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        imageUrl = server.addFile("i.png", png.toByteArray());
    }

    @After
    public void tearDown() {
        // Each test makes a new AdServer in setUp, so the old one is stopped here.
        server.stop();
    }

    /** waits for a tracking or report request that holds the text */
    private void awaitRecord(final String text) throws Exception {
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // records holds every request the server saw; its text is searched, so a prefix
                // such as "GET /track/close" matches any query string after it.
                return server.records.toString().contains(text);
            }
        });
    }

    /** loads the ad through the adapter as the host does, shows it, and hands back the started screen's intent */
    private Intent show(long posId, String webTemplateUrl) throws Exception {
        // A creative whose image URL points at the red PNG; the template id is passed as is.
        Sspservice.Ad ad = AdServer.newAd(201, "{\"image\":{\"url\":\"" + imageUrl + "\"}}");
        // A 1000-byte APK is served so a click has something to download; its start shows up as an
        // ad_apk_download_start tracking request.
        ad.adm.downloadUrl = server.addFile("app.apk", new byte[1000]);
        ad.adm.packageName = "com.example.app";
        ad.adm.webTemplateUrl = webTemplateUrl;
        // Each test uses its own position id, so no test shares an ad with another.
        server.addAd(posId, ad);
        KlevinInterstitialAdapter adapter = new KlevinInterstitialAdapter();
        // The adapter's fields are set directly, the way the host would set them before loading.
        adapter.mLoadListener = host;
        adapter.mAdSlot = new AdSlot();
        adapter.mAdSlotId = String.valueOf(posId);
        adapter.loadAd(RuntimeEnvironment.getApplication(), Collections.<String, Object>emptyMap());
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !host.ads.isEmpty();
            }
        });
        // Removed rather than read, so host.ads is empty again for the next wait on it.
        TTBaseAd loaded = host.ads.remove(0);
        loaded.mTTAdatperCallback = host;
        // Drops the init and load events, so the tests compare only what happens from the show
        // onward.
        host.events.clear();
        loaded.showAd(null, null);
        // Robolectric records startActivity instead of launching it; the test builds the activity
        // from this Intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void tap(View view) {
        view.performClick();
        // Runs what the click posted to the main thread before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }


    @Test
    public void imageShowsWithRoundedCornersThenTapDownloadsAndCloseFinishes() throws Exception {
        Intent intent = show(1, "");
        assertEquals(InterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        InterstitialAdActivity activity = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get();
        final View close = activity.findViewById(R.id.klevin_iv_close);
        // The test waits for the close button to become visible before it reads the image's
        // drawable and the logo.
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return close.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.klevin_iv_ad_logo).getVisibility());
        ImageView image = activity.findViewById(R.id.klevin_iv_interstitial);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A fully transparent pixel at (0,0) shows the corner was clipped, while (50,50) keeps the
        // exact red, so only the corners were changed.
        assertEquals("rounded corner", 0, Color.alpha(shown.getPixel(0, 0)));
        assertEquals(Color.RED, shown.getPixel(50, 50));

        tap(image);
        // The image tap starts the APK download; the test waits for its tracking request.
        awaitRecord("GET /track/download?type=ad_apk_download_start&");
        tap(close);
        assertTrue(activity.isFinishing());
        // An exact list, so a repeated show, click or close callback would fail the test.
        assertEquals(Arrays.asList("onInterstitialShow", "onInterstitialAdClick", "onInterstitialClosed"), host.events);
        awaitRecord("GET /track/close");
        // The click and close must not send a second impression, and the close must not count as a
        // click.
        assertEquals(1, server.records("GET /track/imp").size());
        assertEquals(1, server.records("GET /track/click").size());
    }

    /** the screen's web view, once the page has been given to it */
    private static WebView web(InterstitialWebAdActivity activity) throws Exception {
        // The activity puts its web view as the first child of this container.
        final WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.klevin_web_container)).getChildAt(0);
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The template is fetched off the main thread, so the test polls until the page
                // data has been handed to the web view.
                return shadowOf(web).getLastLoadDataWithBaseURL() != null;
            }
        });
        return web;
    }

    @Test
    public void servedWebTemplateRendersFilledAndThePageClicksAndCloses() throws Exception {
        // The {IMAGE_URL} placeholder must be replaced with the ad's image URL before the page is
        // loaded, as the next assertion checks.
        String template = server.addFile("t.html", "<img src=\"{IMAGE_URL}\" onclick=\"KlevinWebAd.onClick(1)\">".getBytes("UTF-8"));
        Intent intent = show(2, template);
        assertEquals(InterstitialWebAdActivity.class.getName(), intent.getComponent().getClassName());
        InterstitialWebAdActivity activity = Robolectric.buildActivity(InterstitialWebAdActivity.class, intent).setup().get();
        WebView web = web(activity);
        assertEquals("<img src=\"" + imageUrl + "\" onclick=\"KlevinWebAd.onClick(1)\">", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // The web screen reports nothing to the host until the page itself reports that it has
        // rendered.
        assertTrue(host.events.isEmpty());

        // WebAdPage.call invokes the page's JavaScript bridge as the page would; onRender is what
        // produces onInterstitialShow and the impression.
        WebAdPage.call(web, "onRender");
        assertEquals(Arrays.asList("onInterstitialShow"), host.events);
        awaitRecord("GET /track/imp");
        // Same argument the template's onclick passes.
        WebAdPage.call(web, "onClick", 1);
        awaitRecord("GET /track/download?type=ad_apk_download_start&");
        WebAdPage.call(web, "onClose");
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("onInterstitialShow", "onInterstitialAdClick", "onInterstitialClosed"), host.events);
    }

    @Test
    public void aWebScreenLeftBeforeItsTemplateArrivesIgnoresIt() throws Exception {
        // takes the template's request and answers it only by closing
        ServerSocket silent = new ServerSocket(0);
        // The template URL points at the silent socket, so the fetch is still pending when the
        // screen goes away.
        Intent intent = show(4, "http://127.0.0.1:" + silent.getLocalPort() + "/t.html");
        ActivityController<InterstitialWebAdActivity> screen = Robolectric.buildActivity(InterstitialWebAdActivity.class, intent).setup();
        // The screen is left and fully destroyed before the template request has any answer.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        // Closing the socket makes the pending fetch fail, which makes the screen fall back to the
        // built-in page after it is destroyed.
        silent.close();
        // the built-in page comes after this log line
        Await.untilLogged("KLEVINSDK_interstitialAd", "use built in");
        // The destroyed screen must neither show the late page nor send any callback.
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void unservedTemplateFallsBackToTheBuiltInOneAndATimeoutOrPageErrorFinishes() throws Exception {
        // This file is not on the server, so the fetch fails and the screen uses its built-in
        // template.
        Intent intent = show(3, server.getUrl() + "/files/missing.html");
        InterstitialWebAdActivity activity = Robolectric.buildActivity(InterstitialWebAdActivity.class, intent).setup().get();
        WebView web = web(activity);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The built-in page calls KlevinWebAd.onRender() itself, but Robolectric's WebView runs no
        // script, so no render is ever reported and the render timeout below is reached.
        assertTrue(html, html.contains("<img id=\"img\" src=\"" + imageUrl + "\"") && html.contains("KlevinWebAd.onRender()"));
        // At 2.9 s the screen is still open; after 200 ms more (3.1 s) it is finishing, so the
        // render timeout falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue("render timeout", activity.isFinishing());
        // The close button is shown when the timeout fires.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.klevin_iv_close).getVisibility());
        // A render that arrives after the timeout must not produce a show.
        WebAdPage.call(web, "onRender");
        assertTrue("no show after the timeout", host.events.isEmpty());
        // The failure is reported to the server as an ad_fail_web event carrying this error code.
        awaitRecord("\"event\":\"ad_fail_web\",\"err_code\":3003");

        // A second screen from the same Intent, this time failing through a page load error
        // instead of the timeout.
        InterstitialWebAdActivity second = Robolectric.buildActivity(InterstitialWebAdActivity.class, intent).setup().get();
        WebView secondWeb = web(second);
        // The load error is delivered by calling the web view's client directly.
        shadowOf(secondWeb).getWebViewClient().onReceivedError(secondWeb, -2, "net error", "about:blank");
        assertTrue("page error", second.isFinishing());
        WebAdPage.call(secondWeb, "onRender");
        assertTrue(host.events.isEmpty());
        int errors = 0;
        // Each failed screen logs the adapter's onAdError once under this tag, so two screens give
        // 2.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTMediationSDK")) {
            errors += item.msg.equals("klevin_interstitialAd_onAdError") ? 1 : 0;
        }
        assertEquals("the adapter's onAdError, once a screen", 2, errors);
    }
}
