/*
 * Runs each ad-network adapter the way a mediation host would, against an AdServer created fresh
 * for every test. The server's URL reaches the Klevin library through the system property that
 * KlevinSdk reads at init. Each step goes init, then load, then the show call on the first ad the
 * load handed back. load installs the shared HostListener and waits for a counted number of
 * callbacks. open builds whichever screen the show started, so the next step sees it. Time moves
 * only through idle and Await, so timers, videos and countdowns advance only where the test lets
 * them.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bytedance.msdk.adapter.HostListener;
import com.bytedance.msdk.adapter.TTAbsAdLoaderAdapter;
import com.bytedance.msdk.adapter.admob.AdmobRewardVideoAdapter;
import com.bytedance.msdk.adapter.klevin.KlevinAdapterConfiguration;
import com.bytedance.msdk.adapter.klevin.KlevinInterstitialAdapter;
import com.bytedance.msdk.adapter.klevin.KlevinRewardVideoAdapter;
import com.bytedance.msdk.adapter.klevin.KlevinSplashAdapter;
import com.bytedance.msdk.adapter.sigmob.SigmobNativeAdapter;
import com.bytedance.msdk.adapter.sigmob.SigmobRewardVideoAdapter;
import com.bytedance.msdk.adapter.sigmob.SigmobSplashAdapter;
import com.bytedance.msdk.adapter.unity.UnityAdapterConfiguration;
import com.bytedance.msdk.adapter.unity.UnityBannerAdapter;
import com.bytedance.msdk.adapter.unity.UnityFullVideoAdapter;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.format.TTNativeAdView;
import com.bytedance.msdk.api.v2.ad.nativeAd.GMViewBinder;
import com.bytedance.msdk.base.TTBaseAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.sigmob.windad.WindAds;
import com.sigmob.windad.natives.NativeADData;
import com.tencent.klevin.Await;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.R;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.loader.AdLoader;
import com.tencent.klevin.ads.nativ.view.ClickListener;
import com.tencent.klevin.ads.nativ.view.CustomVideoView;
import com.tencent.klevin.ads.nativ.view.NativeAdDetailActivity;
import com.tencent.klevin.ads.nativ.view.NativeMediaView;
import com.tencent.klevin.ads.nativ.view.NativeVideoHolder;
import com.tencent.klevin.ads.nativ.view.VideoControllerView;
import com.tencent.klevin.ads.view.InteractiveActivity;
import com.tencent.klevin.ads.view.InterstitialAdActivity;
import com.tencent.klevin.ads.view.InterstitialWebAdActivity;
import com.tencent.klevin.ads.view.RewardAdActivity;
import com.tencent.klevin.ads.view.SplashAdActivity;
import com.tencent.klevin.base.jsbridge.JsBridge;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.Md5Util;
import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import adserver.AdServer;

/**
 * The mediation host's part: for each adapter it sets the slot and a listener that prints every
 * callback, then calls initAdn, loadAd and the show call. The ad-server stand-in and the networks'
 * stand-ins hold one ad of each kind. Robolectric plays the device: it opens the screens the ads
 * start, gives a video its surface and lets time pass; Robolectric's web view runs no script, so
 * the example makes a page's own calls. Run with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    /**
     * One listener takes every adapter's callbacks in a test. Nothing here clears its events list,
     * so every wait is written as a total count reached from the current size.
     */
    private final HostListener host = new HostListener(System.out);
    /**
     * A set-up activity that is the context for init, load and show. Its application records the
     * intents that the ads start.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private AdServer server;

    @Before
    public void startServer() throws Exception {
        // A new server per test, so ads added in one test never reach another.
        server = new AdServer();
        server.addApp("klevin-app", "{\"confirm_enabled\":0}");
        // This must come before any initAdn, because KlevinSdk.init reads the property at that
        // moment. If the property is empty, KlevinManager answers INIT_ERROR without contacting
        // any server.
        System.setProperty(KlevinSdk.SERVER_PROPERTY, server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** sets the slot and the listener, loads, waits for the given number of callbacks, and hands back the ad */
    private TTBaseAd load(String title, TTAbsAdLoaderAdapter adapter, String slotId, Map<String, Object> extra, int callbacks) throws Exception {
        System.out.println(title + ": loadAd (slot " + slotId + ")");
        // Load callbacks land in host.ads and host.events, which the lines below read.
        adapter.mLoadListener = host;
        adapter.mAdSlotId = slotId;
        // Clearing the list makes get(0) return this load's ad rather than one left from an
        // earlier load in the same test.
        host.ads.clear();
        // Counts from the current size because events build up. For example, with 2 events already
        // recorded and callbacks = 2, the wait ends at 4.
        int before = host.events.size();
        adapter.loadAd(activity, extra);
        await(before + callbacks);
        // This assumes the awaited callbacks included a delivered ad; a load that only reported an
        // error leaves the list empty.
        TTBaseAd ad = host.ads.get(0);
        // Set before the caller's show, so that show-time callbacks reach the host too.
        ad.mTTAdatperCallback = host;
        System.out.println(title + ": show");
        return ad;
    }

    /** waits until the host has had this many callbacks */
    private void await(final int callbacks) throws Exception {
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Uses >= rather than ==, so callbacks beyond the expected count still end the
                // wait.
                return host.events.size() >= callbacks;
            }
        });
    }

    /** the system opens the screen that the ad started */
    private <T extends Activity> T open(Class<T> screen) {
        // Klevin ads start their screen from the application context (see BaseAd.start), so the
        // intent is taken from the application's shadow. Building the activity with that intent
        // gives the screen its "adInfo" extra. The one-second idle lets its posted start-up work
        // run.
        T opened = Robolectric.buildActivity(screen, shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        idle(1);
        return opened;
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock by the given seconds, running every task due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 200x120 bitmap encoded as PNG. PNG is lossless, so the quality of 100 has no effect.
        Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void klevin() throws Exception {
        // The file is 3000 zero bytes; the playing length comes from the media info registered
        // after init, not from this file.
        String video = server.addFile("v.mp4", new byte[3000]);
        server.addAd(1, AdServer.newAd(101, "{\"video\":{\"url\":\"" + video + "\",\"duration\":15000}}"));
        // The playable's zip is built in memory with a single index.html.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipped);
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write("<html>tap the tiles</html>".getBytes("UTF-8"));
        zip.close();
        // A temporary copy exists only so Md5Util.getFileMd5 can hash the same bytes the server
        // serves; the ad then carries a checksum that matches the download.
        File zipFile = File.createTempFile("tiles", ".zip");
        Files.write(zipFile.toPath(), zipped.toByteArray());
        server.addAd(2, AdServer.newAd(302, "{\"compression\":{\"url\":\"" + server.addFile("tiles.zip", zipped.toByteArray())
                + "\",\"md5\":\"" + Md5Util.getFileMd5(zipFile) + "\"}}"));
        // One image creative is shared by positions 3, 4 and 5.
        String image = "{\"image\":{\"url\":\"" + server.addFile("i.png", png()) + "\"}}";
        server.addAd(3, AdServer.newAd(201, image));
        Sspservice.Ad web = AdServer.newAd(201, image);
        // Position 4 differs from 3 only by a web template URL, which makes InterstitialAd.show
        // choose InterstitialWebAdActivity. The template holds an {IMAGE_URL} placeholder.
        web.adm.webTemplateUrl = server.addFile("inter.html", "<img src=\"{IMAGE_URL}\">".getBytes("UTF-8"));
        server.addAd(4, web);
        server.addAd(5, AdServer.newAd(401, image));

        KlevinAdapterConfiguration config = new KlevinAdapterConfiguration();
        System.out.println("klevin: initAdn without an app id");
        // The first init goes without an app id and the second with one. await(2) counts the
        // answers to both calls.
        config.initAdn(activity, Collections.<String, Object>singletonMap("app_id", ""), host);
        System.out.println("klevin: initAdn app_id=klevin-app");
        config.initAdn(activity, Collections.<String, Object>singletonMap("app_id", "klevin-app"), host);
        await(2);
        // the device plays the cached creative for its 15 s
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + new File(KlevinSdk.getInstance().getAdCacheDir(), "v.mp4")),
                new ShadowMediaPlayer.MediaInfo(15000, 0));

        KlevinRewardVideoAdapter reward = new KlevinRewardVideoAdapter();
        // This slot's reward is 10 of "coin".
        reward.mAdSlot = new AdSlot().setReward("coin", 10);
        load("klevin reward video", reward, "1", Collections.<String, Object>emptyMap(), 2).showAd(activity, null);
        CustomVideoView player = (CustomVideoView) ((ViewGroup) open(RewardAdActivity.class)
                .findViewById(R.id.klevin_vv_video_container)).getChildAt(0);
        // Robolectric creates no surface, so the test hands the player a 320x470 texture itself.
        // The following 16 s idle passes the 15 s video's end.
        player.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        idle(16);

        // The same adapter loads position 2, whose ad holds the zip, and its show opens
        // InteractiveActivity instead of the video screen.
        load("klevin playable", reward, "2", Collections.<String, Object>emptyMap(), 2).showAd(activity, null);
        // The shadow WebView runs no script, so the test takes the JsBridge registered under
        // JS_INTERFACE_NAME and posts the page's impression and completion messages itself.
        JsBridge bridge = (JsBridge) shadowOf((WebView) ((ViewGroup) open(InteractiveActivity.class)
                .findViewById(R.id.fl_interactive_container)).getChildAt(0)).getJavascriptInterface(JsBridge.JS_INTERFACE_NAME);
        bridge.postMessage("{\"handler\":\"klevin_impression\"}");
        bridge.postMessage("{\"handler\":\"klevin_complete\"}");
        idle(1);

        KlevinInterstitialAdapter interstitial = new KlevinInterstitialAdapter();
        load("klevin interstitial (image)", interstitial, "3", Collections.<String, Object>emptyMap(), 1).showAd(activity, null);
        // One more callback is expected once the image screen is open. For example, with 9 events
        // so far the wait ends at 10.
        int shown = host.events.size() + 1;
        open(InterstitialAdActivity.class);
        await(shown);
        load("klevin interstitial (web)", interstitial, "4", Collections.<String, Object>emptyMap(), 1).showAd(activity, null);
        final ViewGroup page = open(InterstitialWebAdActivity.class).findViewById(R.id.klevin_web_container);
        // Waits until the screen has loaded the template through loadDataWithBaseURL, so the
        // page's interface is registered before it is called.
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf((WebView) page.getChildAt(0)).getLastLoadDataWithBaseURL() != null;
            }
        });
        // the page's own call on its "KlevinWebAd" bridge once it has drawn
        Object pageBridge = shadowOf((WebView) page.getChildAt(0)).getJavascriptInterface("KlevinWebAd");
        // The page interface's class is not visible here, so onRender is found and called by
        // reflection. setAccessible lets the call through even if that class is not public.
        Method onRender = pageBridge.getClass().getMethod("onRender");
        onRender.setAccessible(true);
        onRender.invoke(pageBridge);
        idle(1);

        KlevinSplashAdapter splash = new KlevinSplashAdapter();
        splash.mGMAdSlotSplash = new AdSlot();
        // No container is passed; the ad appears in SplashAdActivity, and the 5 s idle lets that
        // screen's timers run.
        load("klevin splash", splash, "5", Collections.<String, Object>emptyMap(), 1).showSplashAd(null);
        open(SplashAdActivity.class);
        idle(5);
    }

    /** no adapter loads the klevin native ad: this is the library caller's part */
    @Test
    public void klevinNative() throws Exception {
        String video = server.addFile("n.mp4", new byte[3000]);
        // Position 6 carries a 1280x720 video of 15000 ms and a card with title, description and
        // button label.
        server.addAd(6, AdServer.newAd(501, "{\"video\":{\"url\":\"" + video + "\",\"duration\":15000,\"width\":1280,\"height\":720},"
                + "\"icard\":{\"title\":\"Game\",\"desc\":\"A game to try\",\"btn_label\":\"立即下载\"}}"));
        System.out.println("klevin: initAdn app_id=klevin-app");
        new KlevinAdapterConfiguration().initAdn(activity, Collections.<String, Object>singletonMap("app_id", "klevin-app"), host);
        // A single init answer is counted here.
        await(1);
        // A one-element array lets the anonymous callback hand its AdInfo out to the wait below.
        final AdInfo[] loaded = new AdInfo[1];
        AdLoader.load(6, 1, new AdLoader.Callback() {
            @Override
            public void onLoaded(AdInfo adInfo) {
                loaded[0] = adInfo;
            }

            @Override
            public void onError(int code, String message) {
                System.out.println("native ad: load error " + code + " " + message);
            }
        });
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded[0] != null;
            }
        });
        // The media info is keyed by the local file the library reports for the loaded creative.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(loaded[0].getCreativeLocalFile()), new ShadowMediaPlayer.MediaInfo(15000, 0));
        // The host builds the native view itself: the player and its controller inside a
        // NativeMediaView, set as the activity's content.
        final NativeMediaView item = new NativeMediaView(activity);
        final CustomVideoView player = new CustomVideoView(activity);
        final VideoControllerView controller = new VideoControllerView(activity);
        player.setVideoController(controller);
        player.setDataSource(loaded[0].getCreativeLocalFile());
        item.addView(player);
        item.addView(controller);
        activity.setContentView(item);
        item.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                // The live views are stored in NativeVideoHolder before the start, so the detail
                // screen finds them when it is created. The ad goes with the intent under the same
                // "adInfo" key that BaseAd.screen uses.
                NativeVideoHolder.setContainer(item);
                NativeVideoHolder.setVideoView(player);
                NativeVideoHolder.setControllerView(controller);
                activity.startActivity(new Intent(activity, NativeAdDetailActivity.class).putExtra("adInfo", loaded[0]));
            }
        });
        System.out.println("native ad: loaded; tap its video");
        // performClick runs the listener at once. This start goes through the activity, so the
        // intent is read from the activity's shadow rather than the application's.
        item.performClick();
        NativeAdDetailActivity detail = Robolectric.buildActivity(NativeAdDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        idle(1);
        // Prints whether the detail screen has moved the same player into its own media view.
        System.out.println("native ad: NativeAdDetailActivity opened, the player in its media view: "
                + (player.getParent() == detail.findViewById(R.id.klevin_media_view)));
    }

    @Test
    public void unity() throws Exception {
        // UnityAds' static tables list the known game id and the result each placement's show ends
        // with.
        UnityAds.GAME_IDS.add("unity-game");
        UnityAds.ADS.put("unity-video", UnityAds.UnityAdsShowCompletionState.COMPLETED);
        UnityAds.ADS.put("unity-banner", UnityAds.UnityAdsShowCompletionState.COMPLETED);
        // The adapters read the app id from this extra key.
        Map<String, Object> extra = Collections.<String, Object>singletonMap("tt_ad_network_config_appid", "unity-game");
        System.out.println("unity: initAdn app_id=unity-game");
        new UnityAdapterConfiguration().initAdn(activity, Collections.<String, Object>singletonMap("app_id", "unity-game"), host);
        load("unity full video", new UnityFullVideoAdapter(), "unity-video", extra, 2).showAd(activity, null);
        UnityBannerAdapter banner = new UnityBannerAdapter();
        banner.mGMAdSlotBanner = new AdSlot();
        // The banner counts one callback; the view it hands back is attached as the content view.
        View bannerView = load("unity banner", banner, "unity-banner", extra, 1).getAdView();
        activity.setContentView(bannerView);
        // isShown is true only once the view and all its ancestors are attached and visible.
        System.out.println("unity banner: in the host's layout, shown: " + bannerView.isShown());
    }

    @Test
    public void admob() throws Exception {
        // The unit "admob-unit" answers with a reward of 5 "coin".
        RewardedAd.ADS.put("admob-unit", new RewardItem("coin", 5));
        AdmobRewardVideoAdapter adapter = new AdmobRewardVideoAdapter();
        adapter.mAdSlot = new AdSlot();
        load("admob reward video", adapter, "admob-unit", Collections.<String, Object>emptyMap(), 2).showAd(activity, null);
    }

    @Test
    public void sigmob() throws Exception {
        // Registers the splash and reward ids, and a one-item native list for "sigmob-native".
        WindAds.ADS.add("sigmob-splash");
        WindAds.ADS.add("sigmob-reward");
        WindAds.NATIVE_ADS.put("sigmob-native", Collections.singletonList(new NativeADData("Title", "Description", "icon.png", "立即下载", 1)));
        // One slot, with a user id and a reward of 10 "coin", serves all three Sigmob adapters.
        AdSlot slot = new AdSlot().setUserID("user-1").setReward("coin", 10);

        SigmobSplashAdapter splash = new SigmobSplashAdapter();
        splash.mGMAdSlotSplash = slot;
        FrameLayout container = new FrameLayout(activity);
        // The splash's load timeout is 3000, and it shows into a FrameLayout that is not attached
        // to any window.
        load("sigmob splash", splash, "sigmob-splash", Collections.<String, Object>singletonMap("ad_load_timeout", 3000), 1)
                .showSplashAd(container);

        SigmobRewardVideoAdapter reward = new SigmobRewardVideoAdapter();
        reward.mAdSlot = slot;
        load("sigmob reward video", reward, "sigmob-reward", Collections.<String, Object>emptyMap(), 2).showAd(activity, null);

        SigmobNativeAdapter nativeAdapter = new SigmobNativeAdapter();
        nativeAdapter.mGMAdSlotNative = slot;
        TTBaseAd ad = load("sigmob native", nativeAdapter, "sigmob-native", Collections.<String, Object>singletonMap("tt_ad_origin_type", 2), 1);
        // Set before registering the view, so that interaction callbacks reach the host.
        ad.mTTNativeAdListener = host;
        TTNativeAdView adView = new TTNativeAdView(activity);
        Button action = new Button(activity);
        adView.addView(action);
        // The action button is the only clickable view, passed with a null third argument and a
        // default GMViewBinder.
        ad.registerViewForInteraction(adView, Collections.<View>singletonList(action), null, new GMViewBinder());
    }
}
