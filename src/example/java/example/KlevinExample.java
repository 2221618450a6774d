package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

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
import com.tencent.klevin.ads.view.SplashAdActivity;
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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void splash() throws Exception {
        initAdn("klevin-app");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Sspservice.Ad ad = AdServer.newAd(401, "{\"image\":{\"url\":\"" + server.addFile("splash.png", png.toByteArray()) + "\"}}");
        ad.adm.downloadUrl = server.addFile("game.apk", new byte[5000]);
        ad.adm.appName = "Game";
        ad.adm.packageName = "com.example.game";
        server.addAd(1004, ad);
        KlevinSplashAdapter adapter = new KlevinSplashAdapter();
        adapter.mGMAdSlotSplash = new AdSlot();
        TTBaseAd splash = load("klevin splash", adapter, 1004, 1);
        System.out.println("showSplashAd");
        int before = host.events.size();
        splash.showSplashAd(null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SplashAdActivity screen = Robolectric.buildActivity(SplashAdActivity.class, started).setup().get();
        await(before + 1);
        TextView skip = screen.findViewById(R.id.klevin_tv_skip);
        System.out.println("the screen shows the creative and \"" + skip.getText() + "\"; tap the creative");
        screen.findViewById(R.id.klevin_iv_splash).performClick();
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.records("GET /track/download").isEmpty();
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        System.out.println("2.5 s later the screen shows \"" + skip.getText() + "\"; tap it");
        skip.performClick();
        System.out.println("screen finishing: " + screen.isFinishing());
        printServerRecords();
    }

    void printServerRecords() {
        for (String record : server.records) {
            System.out.println("  server <- " + (record.length() > 110 ? record.substring(0, 110) + "…" : record));
        }
        server.records.clear();
    }
}
