package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bytedance.msdk.adapter.HostListener;
import com.bytedance.msdk.adapter.TTAbsAdLoaderAdapter;
import com.bytedance.msdk.adapter.admob.AdmobRewardVideoAdapter;
import com.bytedance.msdk.adapter.sigmob.SigmobNativeAdapter;
import com.bytedance.msdk.adapter.sigmob.SigmobRewardVideoAdapter;
import com.bytedance.msdk.adapter.sigmob.SigmobSplashAdapter;
import com.bytedance.msdk.adapter.unity.UnityAdapterConfiguration;
import com.bytedance.msdk.adapter.unity.UnityBannerAdapter;
import com.bytedance.msdk.adapter.unity.UnityFullVideoAdapter;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.TTVideoOption;
import com.bytedance.msdk.api.format.TTNativeAdView;
import com.bytedance.msdk.api.v2.ad.nativeAd.GMViewBinder;
import com.bytedance.msdk.base.TTBaseAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.sigmob.windad.WindAds;
import com.sigmob.windad.natives.NativeADData;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the mediation host: for each adapter it sets the slot and a listener that prints every
 * event, starts the network, loads, and shows what loaded. The networks' stand-ins are given the
 * ads they hold first; the rest of the ids fail. Run with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersExample {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final HostListener host = new HostListener(System.out);

    /** sets the slot ids and the listener, loads, and hands back the loaded ad with the listener set */
    private TTBaseAd load(String title, TTAbsAdLoaderAdapter adapter, String slotId, Map<String, Object> extra) {
        System.out.println(title + " (slot " + slotId + ")");
        adapter.mLoadListener = host;
        adapter.mAdapterRit = "rit-example";
        adapter.mAdSlotId = slotId;
        host.ads.clear();
        adapter.loadAd(activity, extra);
        if (host.ads.isEmpty()) {
            return null;
        }
        TTBaseAd ad = host.ads.get(0);
        ad.mTTAdatperCallback = host;
        return ad;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void unity() throws InterruptedException {
        UnityAds.ADS.put("unity-video", UnityAds.UnityAdsShowCompletionState.COMPLETED);
        UnityAds.CLICKS.add("unity-video");
        UnityAds.ADS.put("unity-banner", UnityAds.UnityAdsShowCompletionState.COMPLETED);
        UnityAdapterConfiguration config = new UnityAdapterConfiguration();
        System.out.println("unity initAdn without an app id");
        config.initAdn(activity, map("app_id", null), host);
        System.out.println("unity initAdn app_id=unity-game");
        config.initAdn(activity, map("app_id", "unity-game"), host);
        UnityBannerAdapter banner = new UnityBannerAdapter();
        banner.mGMAdSlotBanner = new AdSlot();
        load("unity banner, asked while the SDK is still starting", banner, "unity-banner", map("tt_ad_network_config_appid", "unity-game"));
        System.out.println("  (the service finishes starting the game; the adapter retries every 50 ms)");
        UnityAds.GAME_IDS.add("unity-game");
        idle(300);
        System.out.println("  banner view handed to the host: " + host.ads.get(0).getAdView());
        load("unity banner", banner, "unity-none", map("tt_ad_network_config_appid", "unity-game"));
        TTBaseAd video = load("unity full video", new UnityFullVideoAdapter(), "unity-video", map("tt_ad_network_config_appid", "unity-game"));
        System.out.println("unity full video showAd");
        video.showAd(activity, null);
        System.out.println("unity full video showAd again");
        video.showAd(activity, null);
        load("unity full video", new UnityFullVideoAdapter(), "unity-none", map("tt_ad_network_config_appid", "unity-game"));
    }

    @Test
    public void admob() {
        RewardedAd.ADS.put("admob-unit", new RewardItem("coin", 5));
        AdmobRewardVideoAdapter adapter = new AdmobRewardVideoAdapter();
        adapter.mAdSlot = new AdSlot().setTTVideoOption(new TTVideoOption(true));
        TTBaseAd ad = load("admob reward video", adapter, "admob-unit", Collections.<String, Object>emptyMap());
        System.out.println("admob showAd");
        ad.showAd(activity, null);
        load("admob reward video", adapter, "admob-none", Collections.<String, Object>emptyMap());
        ad = load("admob reward video", adapter, "admob-unit", Collections.<String, Object>emptyMap());
        System.out.println("admob showAd from a finished activity");
        activity.finish();
        ad.showAd(activity, null);
    }

    @Test
    public void sigmob() {
        WindAds.ADS.add("sigmob-splash");
        WindAds.ADS.add("sigmob-reward");
        WindAds.CLICKS.add("sigmob-reward");
        WindAds.ADS.add("sigmob-bid-markup");
        WindAds.NATIVE_ADS.put("sigmob-native", Collections.singletonList(new NativeADData("Title", "Description", "icon.png", "立即下载", 1)));
        AdSlot slot = new AdSlot().setUserID("user-1").setReward("coin", 10).setAdStyleType(2);

        SigmobSplashAdapter splash = new SigmobSplashAdapter();
        splash.mGMAdSlotSplash = slot;
        TTBaseAd ad = load("sigmob splash", splash, "sigmob-splash", map("ad_load_timeout", 3000));
        FrameLayout container = new FrameLayout(activity);
        System.out.println("sigmob showSplashAd, then the viewer clicks it");
        ad.showSplashAd(container);
        container.getChildAt(0).performClick();
        load("sigmob splash", splash, "sigmob-none", map("ad_load_timeout", 3000));

        SigmobRewardVideoAdapter reward = new SigmobRewardVideoAdapter();
        reward.mAdSlot = slot;
        ad = load("sigmob reward video", reward, "sigmob-reward", Collections.<String, Object>emptyMap());
        System.out.println("sigmob reward showAd");
        ad.showAd(activity, null);
        reward.mAdm = "sigmob-bid-markup";
        ad = load("sigmob reward video by bid, adm=" + reward.mAdm, reward, "sigmob-reward-bid", Collections.<String, Object>emptyMap());
        System.out.println("sigmob reward (bid) showAd");
        ad.showAd(activity, null);
        reward.mAdm = null;
        load("sigmob reward video", reward, "sigmob-none", Collections.<String, Object>emptyMap());

        SigmobNativeAdapter nativeAdapter = new SigmobNativeAdapter();
        nativeAdapter.mGMAdSlotNative = slot;
        load("sigmob native, tt_ad_origin_type=1", nativeAdapter, "sigmob-native", map("tt_ad_origin_type", 1));
        ad = load("sigmob native, tt_ad_origin_type=0 with ad style 2", nativeAdapter, "sigmob-native", map("tt_ad_origin_type", 0));
        ad.mTTNativeAdListener = host;
        TTNativeAdView adView = new TTNativeAdView(activity);
        Button action = new Button(activity);
        adView.addView(action);
        System.out.println("sigmob native registerViewForInteraction, then the viewer clicks the button");
        ad.registerViewForInteraction(adView, Collections.<View>singletonList(action), null, new GMViewBinder());
        action.performClick();
        ad.setDislikeCallback(activity, host);
        System.out.println("sigmob native: the viewer opens the dislike dialog, then cancels it");
        adView.getChildAt(adView.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
