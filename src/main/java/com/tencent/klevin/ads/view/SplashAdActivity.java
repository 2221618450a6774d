/*
 * Shows a cached splash image full screen with a skip button whose countdown closes the screen at
 * zero. A successful image load starts everything: onAdShow marks the ad shown, reports the
 * impression and starts the exposure tracker, whose ticks drive the countdown. Skipping and timing
 * out both go through close, which reports, notifies the listener and finishes once. onPause stops
 * the tracker, and onResume restarts it if the ad was shown.
 */
package com.tencent.klevin.ads.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.klevin.R;
import com.tencent.klevin.ads.ad.SplashAd;
import com.tencent.klevin.ads.bean.AdInfo.SspTracking;
import com.tencent.klevin.ads.core.AdErrorCode;
import com.tencent.klevin.ads.core.AdManager;
import com.tencent.klevin.base.image.CacheControl;
import com.tencent.klevin.base.image.ImageLoadListener;
import com.tencent.klevin.base.image.ImageLoader;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.AdDownloadHelper;
import com.tencent.klevin.utils.AdTimerHelper;
import com.tencent.klevin.utils.ClickUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 开屏广告页：全屏展示缓存的素材，右上角为带倒计时的跳过按钮，展示时间到或跳过后关闭。
 * 倒计时随曝光计时走，页面不可见时暂停。
 */
public class SplashAdActivity extends BaseActivity {
    private static final String TAG = "KLEVINSDK_splashAd";
    /**
     * 展示时长（秒）
     */
    private static final int DISPLAY_SECONDS = 5;

    private SplashAd.SplashAdListener listener;
    private TextView skipView;
    /**
     * Decremented once per tracker tick; it starts at DISPLAY_SECONDS, so the button first shows
     * 5.
     */
    private int remaining = DISPLAY_SECONDS;
    /**
     * Set only after the image has loaded; it gates image clicks and the restart in onResume.
     */
    private boolean shown;

    private final AdTimerHelper.TimerCallback countdown = new AdTimerHelper.TimerCallback() {
        @Override
        public void onTimer() {
            // Trace from 5: the ticks show 4, 3, 2 and 1, and the fifth tick reaches 0 and closes
            // without the skip callback.
            remaining--;
            if (remaining > 0) {
                skipView.setText(getString(R.string.klevin_splash_skip, remaining));
            } else {
                close(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.klevin_activity_ad_splash);
        // Read once here; the listener may be null, so every use below checks it.
        listener = AdManager.getSplashAdListener();
        ImageView imageView = findViewById(R.id.klevin_iv_splash);
        skipView = findViewById(R.id.klevin_tv_skip);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the image is shown are ignored, and ClickUtils.isFastClick filters
                // rapid repeats.
                if (!shown || ClickUtils.isFastClick()) {
                    return;
                }
                onAdClick();
            }
        });
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(true);
            }
        });
        ImageLoader.get().load(new File(adInfo.getCreativeLocalFile()))
                .cachePolicy(CacheControl.NO_CACHE, CacheControl.NO_STORE)
                .into(imageView, new ImageLoadListener() {
                    @Override
                    public void onSuccess() {
                        onAdShow();
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed image reports AD_IMG_SHOW_ERROR and finishes without onAdClosed
                        // or the close tracking event.
                        ARMLog.e(TAG, "splash creative error: " + e.getMessage());
                        if (listener != null) {
                            listener.onAdError(AdErrorCode.AD_IMG_SHOW_ERROR.code, AdErrorCode.AD_IMG_SHOW_ERROR.message);
                        }
                        finish();
                    }
                });
    }

    private void onAdShow() {
        shown = true;
        skipView.setText(getString(R.string.klevin_splash_skip, remaining));
        skipView.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onAdShow();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("{IMP_EVENT_TYPE}", "ad_imp");
        // The impression is reported only here and not in onResume, which restarts the tracker
        // without reporting again.
        adInfo.trackingEvent(SspTracking.EVENT_TRACKING_IMP, params);
        exposureTracker.start(countdown);
    }

    private void onAdClick() {
        if (listener != null) {
            listener.onAdClick();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("{CLICK_EVENT_TYPE}", "ad_click");
        adInfo.trackingEvent(SspTracking.EVENT_TRACKING_CLICK, params);
        // 开屏下载不弹二次确认
        AdDownloadHelper.download(this, adInfo.getDownloadUrl(), adInfo, true);
    }

    /**
     * 跳过时先回调 onAdSkip，再回调 onAdClosed。
     */
    private void close(boolean skipped) {
        // Guards against a second close, for example a skip tap after the last tick has already
        // finished the screen; without it the listener would get onAdClosed twice.
        if (isFinishing()) {
            return;
        }
        // The tracker is stopped here so that no later tick can call close after finishing.
        exposureTracker.report(0, 0);
        exposureTracker.stop();
        if (listener != null) {
            if (skipped) {
                listener.onAdSkip();
            }
            listener.onAdClosed();
        }
        adInfo.trackingEvent(SspTracking.EVENT_TRACKING_CLOSE, null);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the image loads, shown is false, so the first onResume does not start the
        // countdown early.
        if (shown && !isFinishing()) {
            exposureTracker.start(countdown);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        exposureTracker.stop();
    }
}
