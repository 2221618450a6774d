package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import com.bytedance.msdk.adapter.TTAbsAdLoaderAdapter;
import com.bytedance.msdk.adapter.klevin.KlevinAdapterConfiguration;
import com.bytedance.msdk.adapter.klevin.KlevinInterstitialAdapter;
import com.bytedance.msdk.adapter.klevin.KlevinRewardVideoAdapter;
import com.bytedance.msdk.adapter.klevin.KlevinSplashAdapter;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.base.TTBaseAd;
import com.tencent.klevin.Await;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.R;
import com.tencent.klevin.ads.view.InterstitialAdActivity;
import com.tencent.klevin.ads.view.InterstitialWebAdActivity;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.ClickUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import adserver.AdServer;

/**
 * Plays the mediation host for the klevin adapters, against the ad-server stand-in on 127.0.0.1:
 * the server is given an app id and the ads it holds per position, the library is pointed at it
 * through the klevin.server setting, and every callback the host gets is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class KlevinExample {
    final HostListener host = new HostListener(System.out);
    AdServer server;

    @Before
    public void startServer() throws Exception {
        server = new AdServer();
        server.addApp("klevin-app", "{}");
        System.setProperty(KlevinSdk.SERVER_PROPERTY, server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void initAdn(String appId) throws Exception {
        System.out.println("klevin initAdn app_id=\"" + appId + "\"");
        int before = host.events.size();
        new KlevinAdapterConfiguration().initAdn(RuntimeEnvironment.getApplication(),
                Collections.<String, Object>singletonMap("app_id", appId), host);
        await(before + 1);
    }

    /** loads through the adapter, waits for the given number of host events, and hands back the loaded ad */
    TTBaseAd load(String title, TTAbsAdLoaderAdapter adapter, long posId, int events) throws Exception {
        System.out.println(title + " (position " + posId + ")");
        adapter.mLoadListener = host;
        adapter.mAdSlot = new AdSlot().setReward("coin", 10);
        adapter.mAdSlotId = String.valueOf(posId);
        host.ads.clear();
        int before = host.events.size();
        adapter.loadAd(RuntimeEnvironment.getApplication(), Collections.<String, Object>emptyMap());
        await(before + events);
        if (host.ads.isEmpty()) {
            return null;
        }
        TTBaseAd ad = host.ads.get(0);
        ad.mTTAdatperCallback = host;
        return ad;
    }

    void await(final int events) throws Exception {
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.events.size() >= events;
            }
        });
    }

    @Test
    public void initAndLoad() throws Exception {
        initAdn("");
        initAdn("klevin-app");
        server.addAd(1001, AdServer.newAd(101, "{\"video\":{\"url\":\"" + server.addFile("v.mp4", new byte[200000]) + "\",\"duration\":15000}}"));
        server.addAd(1002, AdServer.newAd(201, "{\"image\":{\"url\":\"" + server.addFile("i.png", new byte[2000]) + "\"}}"));
        server.addAd(1003, AdServer.newAd(401, "{\"image\":{\"url\":\"" + server.addFile("s.jpg", new byte[1000]) + "\"}}"));
        load("klevin reward video", new KlevinRewardVideoAdapter(), 1001, 2);
        load("klevin interstitial", new KlevinInterstitialAdapter(), 1002, 1);
        KlevinSplashAdapter splash = new KlevinSplashAdapter();
        splash.mGMAdSlotSplash = new AdSlot();
        load("klevin splash", splash, 1003, 1);
        load("klevin interstitial", new KlevinInterstitialAdapter(), 1009, 1);
        System.out.println("ad cache: " + Arrays.toString(KlevinSdk.getInstance().getAdCacheDir().list()));
        printServerRecords();
    }

    void printServerRecords() {
        for (String record : server.records) {
            System.out.println("  server <- " + (record.length() > 110 ? record.substring(0, 110) + "…" : record));
        }
        server.records.clear();
    }
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void interstitial() throws Exception {
        /** the user's taps and the web page's calls, each after the fast-click window */
        class User {
            void tap(View view) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }

            /** plays the page: calls the JS interface "KlevinWebAd" that the web ad view registered */
            void page(WebView web, String method, Object... args) throws Exception {
                System.out.println("  page calls KlevinWebAd." + method + Arrays.toString(args));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Object bridge = shadowOf(web).getJavascriptInterface("KlevinWebAd");
                for (Method m : bridge.getClass().getMethods()) {
                    if (m.getName().equals(method)) {
                        m.setAccessible(true);
                        m.invoke(bridge, args);
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
            }

            void awaitRecord(final String prefix) throws Exception {
                Await.until(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return !server.records(prefix).isEmpty();
                    }
                });
            }
        }
        User user = new User();
        // Robolectric restarts the clock for each test; the fast-click guard keeps the last tap's time
        Field lastClick = ClickUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, -1000L);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        server.addApp("klevin-app", "{\"confirm_enabled\": 0}");
        initAdn("klevin-app");
        Bitmap red = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        String image = server.addFile("inter.png", png.toByteArray());
        String apk = server.addFile("game.apk", new byte[4000]);
        String[] templates = {"", server.addFile("inter.html", "<img src=\"{IMAGE_URL}\" onclick=\"KlevinWebAd.onClick(1)\">".getBytes("UTF-8")),
                server.getUrl() + "/files/not-served.html"};
        for (int i = 0; i < templates.length; i++) {
            Sspservice.Ad ad = AdServer.newAd(201, "{\"image\":{\"url\":\"" + image + "\"}}");
            ad.adm.downloadUrl = apk;
            ad.adm.packageName = "com.example.game";
            ad.adm.appName = "Game";
            ad.adm.webTemplateUrl = templates[i];
            server.addAd(2001 + i, ad);
            TTBaseAd loaded = load("klevin interstitial, web template \"" + templates[i] + "\"", new KlevinInterstitialAdapter(), 2001 + i, 1);
            System.out.println("klevin interstitial showAd");
            loaded.showAd(null, null);
            Intent started = shadowOf(app).getNextStartedActivity();
            System.out.println("  started " + started.getComponent().getShortClassName());
            if (i == 0) {
                InterstitialAdActivity screen = Robolectric.buildActivity(InterstitialAdActivity.class, started).setup().get();
                final View close = screen.findViewById(R.id.klevin_iv_close);
                Await.until(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return close.getVisibility() == View.VISIBLE;
                    }
                });
                ImageView shown = screen.findViewById(R.id.klevin_iv_interstitial);
                Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
                System.out.println("  image " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", corner pixel #"
                        + Integer.toHexString(bitmap.getPixel(0, 0)) + ", centre #" + Integer.toHexString(bitmap.getPixel(100, 60))
                        + "; close visible, logo visible: " + (screen.findViewById(R.id.klevin_iv_ad_logo).getVisibility() == View.VISIBLE));
                System.out.println("  tap on the image");
                user.tap(shown);
                user.awaitRecord("GET /track/download");
                System.out.println("  tap on close");
                user.tap(close);
                System.out.println("  screen finishing: " + screen.isFinishing());
            } else {
                InterstitialWebAdActivity screen = Robolectric.buildActivity(InterstitialWebAdActivity.class, started).setup().get();
                final WebView web = (WebView) ((ViewGroup) screen.findViewById(R.id.klevin_web_container)).getChildAt(0);
                Await.until(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return shadowOf(web).getLastLoadDataWithBaseURL() != null;
                    }
                });
                String html = shadowOf(web).getLastLoadDataWithBaseURL().data.replaceAll("\\s+", " ");
                System.out.println("  page given to the web view (" + html.length() + " chars, image URL filled in: "
                        + html.contains(image) + "): " + html.substring(0, Math.min(100, html.length())) + "…");
                user.page(web, "onRender");
                user.page(web, "onClick", 1);
                user.awaitRecord("GET /track/download");
                user.page(web, "onClose");
                System.out.println("  screen finishing: " + screen.isFinishing());
            }
            user.awaitRecord("GET /track/close");
            printServerRecords();
        }
    }
}
