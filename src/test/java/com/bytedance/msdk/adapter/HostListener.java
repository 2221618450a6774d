/*
 * Stands in for the host app in tests. One object implements the load, init, per-format ad,
 * native, video and dislike listener interfaces, so an adapter and every ad it loads can report
 * into it. Every callback funnels through on, which appends a short string to events; tests
 * compare that list with an expected sequence and take the loaded ads from ads.
 */
package com.bytedance.msdk.adapter;

import com.bytedance.msdk.adapter.config.IGMInitAdnResult;
import com.bytedance.msdk.adapter.listener.ITTAdapterBannerAdListener;
import com.bytedance.msdk.adapter.listener.ITTAdapterFullVideoAdListener;
import com.bytedance.msdk.adapter.listener.ITTAdapterInterstitialListener;
import com.bytedance.msdk.adapter.listener.ITTAdapterSplashAdListener;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.TTNativeAdListener;
import com.bytedance.msdk.api.TTVideoListener;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.v2.GMDislikeCallback;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdListener;
import com.bytedance.msdk.base.TTBaseAd;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the host's listeners: keeps every event an adapter reports, in order, and the loaded ads;
 * prints each event when given a stream.
 */
public class HostListener implements TTAbsAdLoaderAdapter.AdapterLoadListener, IGMInitAdnResult,
        ITTAdapterInterstitialListener, ITTAdapterSplashAdListener, ITTAdapterBannerAdListener,
        ITTAdapterFullVideoAdListener, GMRewardedAdListener, TTNativeAdListener, TTVideoListener, GMDislikeCallback {

    /**
     * A copy-on-write list, so callbacks on background threads can append while a test thread
     * polls size() and reads the list.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Filled by onAdLoaded; tests take remove(0) to show the first ad, so the list works as a
     * queue.
     */
    public final List<TTBaseAd> ads = new CopyOnWriteArrayList<>();
    /**
     * Null keeps the listener silent; events are still recorded.
     */
    private final PrintStream out;

    public HostListener(PrintStream out) {
        this.out = out;
    }

    private void on(String event) {
        on(event, event);
    }

    /** keeps an error as its code, prints it whole */
    private void on(String event, AdError error) {
        // A null error is kept as "event null", as the reward-video tests expect for
        // "onAdVideoCache null"; error.code is read only when error is non-null, and string
        // concatenation also tolerates null.
        on(event + " " + (error == null ? null : error.code), event + " " + error);
    }

    /**
     * event is what tests compare; printed can carry more detail, such as the whole error, and
     * reaches out only.
     */
    private void on(String event, String printed) {
        events.add(event);
        if (out != null) {
            out.println("  host <- " + printed);
        }
    }

    /**
     * Ads are stored before the event is recorded, so a test that sees "onAdLoaded n" already
     * finds the ads in ads; the event keeps only the count.
     */
    @Override public void onAdLoaded(List<TTBaseAd> loaded) { ads.addAll(loaded); on("onAdLoaded " + loaded.size()); }
    @Override public void onAdFailed(AdError error) { on("onAdFailed", error); }
    @Override public void onAdVideoCache(TTBaseAd ad, AdError error) { on("onAdVideoCache", error); }
    @Override public void success() { on("success"); }
    @Override public void fail(AdError error) { on("fail", error); }
    @Override public void onInterstitialShow() { on("onInterstitialShow"); }
    @Override public void onInterstitialAdClick() { on("onInterstitialAdClick"); }
    @Override public void onInterstitialClosed() { on("onInterstitialClosed"); }
    @Override public void onAdShow() { on("onAdShow"); }
    @Override public void onAdShowFail(AdError error) { on("onAdShowFail", error); }
    @Override public void onAdClicked() { on("onAdClicked"); }
    @Override public void onAdSkip() { on("onAdSkip"); }
    @Override public void onAdDismiss() { on("onAdDismiss"); }
    @Override public void onAdLeftApplication() { on("onAdLeftApplication"); }
    @Override public void onFullVideoAdShow() { on("onFullVideoAdShow"); }
    @Override public void onFullVideoAdShowFail(AdError error) { on("onFullVideoAdShowFail", error); }
    @Override public void onFullVideoAdClick() { on("onFullVideoAdClick"); }
    @Override public void onFullVideoAdClosed() { on("onFullVideoAdClosed"); }
    @Override public void onVideoComplete() { on("onVideoComplete"); }
    @Override public void onSkippedVideo() { on("onSkippedVideo"); }
    @Override public void onVideoError() { on("onVideoError"); }
    @Override public void onRewardedAdShow() { on("onRewardedAdShow"); }
    @Override public void onRewardedAdShowFail(AdError error) { on("onRewardedAdShowFail", error); }
    @Override public void onRewardClick() { on("onRewardClick"); }
    @Override public void onRewardedAdClosed() { on("onRewardedAdClosed"); }
    /**
     * The reward is flattened to its name, amount and verify flag; the tests expect amounts in the
     * form "5.0".
     */
    @Override public void onRewardVerify(RewardItem item) { on("onRewardVerify " + item.getRewardName() + " " + item.getAmount() + " " + item.rewardVerify()); }
    @Override public void onAdClick() { on("onAdClick"); }
    @Override public void onVideoStart() { on("onVideoStart"); }
    @Override public void onVideoPause() { on("onVideoPause"); }
    @Override public void onVideoResume() { on("onVideoResume"); }
    @Override public void onVideoCompleted() { on("onVideoCompleted"); }
    @Override public void onVideoError(AdError error) { on("onVideoError", error); }
    @Override public void onSelected(int position, String value) { on("onSelected " + position + " " + value); }
    @Override public void onCancel() { on("onCancel"); }
    @Override public void onShow() { on("onShow"); }
}
