/*
 * Robolectric tests for the Sigmob splash, reward-video and native adapters against a WindAds
 * whose static ADS, CLICKS and NATIVE_ADS collections decide what loads, which ads get clicked
 * during a show, and which native ads a placement returns. setUp clears them so one test's entries
 * don't reach another. Loads complete within loadAd, so load takes the first loaded ad straight
 * away and points its callback at the host.
 */
package com.bytedance.msdk.adapter.sigmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bytedance.msdk.adapter.HostListener;
import com.bytedance.msdk.adapter.TTAbsAdLoaderAdapter;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.format.TTMediaView;
import com.bytedance.msdk.api.format.TTNativeAdView;
import com.bytedance.msdk.api.v2.ad.nativeAd.GMViewBinder;
import com.bytedance.msdk.base.TTBaseAd;
import com.sigmob.windad.WindAds;
import com.sigmob.windad.natives.NativeADData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SigmobAdaptersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final HostListener host = new HostListener(null);
    /**
     * Shared slot for user1 with a reward of 10 coin, which reward ads report back as
     * "onRewardVerify coin 10.0 true".
     */
    private final AdSlot slot = new AdSlot().setUserID("user1").setReward("coin", 10);

    @Before
    public void setUp() {
        WindAds.ADS.clear();
        WindAds.CLICKS.clear();
        WindAds.NATIVE_ADS.clear();
    }

    /**
     * Returns null when nothing loaded; the failure then shows only as an onAdFailed event.
     */
    private TTBaseAd load(TTAbsAdLoaderAdapter adapter, String placementId, Map<String, Object> extra) {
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

    @Test
    public void splashLoadsAndShowsInTheHostsContainer() {
        WindAds.ADS.add("splash1");
        SigmobSplashAdapter adapter = new SigmobSplashAdapter();
        adapter.mGMAdSlotSplash = slot;
        // A placement not in ADS fails with 20005 and leaves nothing in ads, so the next load's ad
        // is the first.
        load(adapter, "none", Collections.<String, Object>singletonMap("ad_load_timeout", 500));
        TTBaseAd ad = load(adapter, "splash1", Collections.<String, Object>singletonMap("ad_load_timeout", 3000));
        FrameLayout container = new FrameLayout(activity);
        // The container already holds a view; after showSplashAd it has exactly one child, the
        // splash, which reports the click and then the dismiss.
        container.addView(new View(activity));
        ad.showSplashAd(container);
        assertEquals(1, container.getChildCount());
        container.getChildAt(0).performClick();
        assertEquals(Arrays.asList("onAdFailed 20005", "onAdLoaded 1", "onAdShow", "onAdClicked", "onAdDismiss"), host.events);
    }

    @Test
    public void rewardVideoLoadsPlainAndByBidAndShowsThroughToTheReward() {
        WindAds.ADS.add("reward1");
        // Only reward1 is in CLICKS, so only its show reports onRewardClick.
        WindAds.CLICKS.add("reward1");
        WindAds.ADS.add("bid-markup");
        SigmobRewardVideoAdapter plain = new SigmobRewardVideoAdapter();
        plain.mAdSlot = slot;
        load(plain, "reward1", Collections.<String, Object>emptyMap()).showAd(activity, null);
        SigmobRewardVideoAdapter bid = new SigmobRewardVideoAdapter();
        bid.mAdSlot = slot;
        // With mAdm set, the adapter loads by bid markup, so the markup, not the placement
        // reward2, must be in ADS.
        bid.mAdm = "bid-markup";
        load(bid, "reward2", Collections.<String, Object>emptyMap()).showAd(activity, null);
        // Without markup, the same placement reward2 fails with 20005 because it isn't in ADS.
        load(plain, "reward2", Collections.<String, Object>emptyMap());
        // Both loads report onAdVideoCache with a null error; each show reports the video
        // completion, the reward verify and the close, in that order.
        assertEquals(Arrays.asList("onAdLoaded 1", "onAdVideoCache null",
                "onRewardedAdShow", "onRewardClick", "onVideoComplete", "onRewardVerify coin 10.0 true", "onRewardedAdClosed",
                "onAdLoaded 1", "onAdVideoCache null",
                "onRewardedAdShow", "onVideoComplete", "onRewardVerify coin 10.0 true", "onRewardedAdClosed",
                "onAdFailed 20005"), host.events);
    }

    @Test
    public void splashAndRewardVideoFailWithoutAnActivityOrExtras() {
        WindAds.ADS.add("reward1");
        SigmobRewardVideoAdapter plain = new SigmobRewardVideoAdapter();
        plain.mAdSlot = slot;
        plain.mLoadListener = host;
        // Loading from the application rather than an activity fails with 30002, for the plain,
        // bid and splash adapters alike.
        plain.loadAd(activity.getApplication(), Collections.<String, Object>emptyMap());
        SigmobRewardVideoAdapter bid = new SigmobRewardVideoAdapter();
        bid.mAdSlot = slot;
        bid.mLoadListener = host;
        bid.mAdm = "reward1";
        bid.loadAd(activity.getApplication(), Collections.<String, Object>emptyMap());
        SigmobSplashAdapter splash = new SigmobSplashAdapter();
        splash.mGMAdSlotSplash = slot;
        splash.mLoadListener = host;
        splash.loadAd(activity.getApplication(), Collections.<String, Object>emptyMap());
        // Null extras fail the same way, even from an activity and with a loaded placement.
        load(plain, "reward1", null);
        assertEquals(Arrays.asList("onAdFailed 30002", "onAdFailed 30002", "onAdFailed 30002", "onAdFailed 30002"), host.events);
    }

    private TTBaseAd loadNative(Object originType, int adStyleType) {
        SigmobNativeAdapter adapter = new SigmobNativeAdapter();
        adapter.mGMAdSlotNative = new AdSlot().setUserID("user1").setAdStyleType(adStyleType);
        return load(adapter, "native1", Collections.singletonMap("tt_ad_origin_type", originType));
    }

    @Test
    public void nativeLoadsOnlyTheExpressTypesItAccepts() {
        WindAds.NATIVE_ADS.put("native1", Collections.singletonList(new NativeADData("t", "d", "i", "下载", 1)));
        // Only origin type 2 with style 0 and origin type 0 with style 2 load; origin 0 with style
        // 1, origin 1, the string "2" and null extras all fail with 41000.
        loadNative(2, 0);
        loadNative(0, 2);
        loadNative(0, 1);
        loadNative(1, 2);
        loadNative("2", 2);
        SigmobNativeAdapter withoutExtras = new SigmobNativeAdapter();
        withoutExtras.mGMAdSlotNative = new AdSlot();
        load(withoutExtras, "native1", null);
        assertEquals(Arrays.asList("onAdLoaded 1", "onAdLoaded 1", "onAdFailed 41000", "onAdFailed 41000", "onAdFailed 41000",
                "onAdFailed 41000"), host.events);
    }

    @Test
    public void nativeReportsShowClickAndTheDislikeDialog() {
        WindAds.NATIVE_ADS.put("native1", Collections.singletonList(new NativeADData("title", "desc", "icon", "查看详情", 1)));
        TTBaseAd ad = loadNative(2, 0);
        // Native show and click events go to mTTNativeAdListener, set here as well as the ad
        // callback.
        ad.mTTNativeAdListener = host;
        TTNativeAdView container = new TTNativeAdView(activity);
        Button action = new Button(activity);
        container.addView(action);
        ad.registerViewForInteraction(container, Collections.<View>singletonList(action), null, new GMViewBinder());
        action.performClick();
        ad.setDislikeCallback(activity, host);
        // The container's last child opens the dislike dialog when clicked; the dialog appears
        // only after the main looper runs, and cancelling it reports onCancel after another idle.
        container.getChildAt(container.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onAdLoaded 1", "onAdShow", "onAdClick", "onShow", "onCancel"), host.events);
    }

    @Test
    public void aVideoNativeAdShowsItsLogoAndReportsStartAndCompletion() {
        Bitmap logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The ad carries a logo bitmap and a duration of 15000 ms, the time by which the test
        // later advances the looper.
        WindAds.NATIVE_ADS.put("native1", Collections.singletonList(new NativeADData("title", "desc", "icon", "下载", 4, logo, 15000)));
        TTBaseAd ad = loadNative(2, 0);
        ad.mTTVideoListener = host;
        TTNativeAdView container = new TTNativeAdView(activity);
        ImageView logoView = new ImageView(activity);
        logoView.setId(1);
        container.addView(logoView);
        TTMediaView media = new TTMediaView(activity);
        media.setId(2);
        container.addView(media);
        GMViewBinder binder = new GMViewBinder();
        // The binder finds views by id: 1 for the logo and 2 for the media view, matching setId
        // above.
        binder.logoLayoutId = 1;
        binder.mediaViewId = 2;
        ad.registerViewForInteraction(container, Collections.<View>emptyList(), null, binder);
        assertEquals(logo, ((BitmapDrawable) logoView.getDrawable()).getBitmap());
        // The start is reported at registration; completion comes only after the video's 15 s have
        // passed on the main looper's clock.
        assertEquals(Arrays.asList("onAdLoaded 1", "onVideoStart"), host.events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(Arrays.asList("onAdLoaded 1", "onVideoStart", "onVideoCompleted"), host.events);
    }
}
