/*
 * Abstract base for interstitial ad screens that implements the interstitial listener callbacks
 * itself. Subclasses call onAdShow, onAdClick, onAdClosed or onAdError. Each callback is posted to
 * the app's listener, taken from InterstitialAdManager, on the main thread; show, click and close
 * also send tracking, and show and click send event reports. Exposure timing starts in onAdShow
 * and stops in onStop, when the download confirmation dialog shows, and in the base onDestroy. A
 * subclass gives a key through getListenerKey; a non-empty key registers the dialog listener in
 * onCreate and removes it in onDestroy, which also releases the manager.
 */
package com.tencent.klevin.ads.view;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.bean.AdInfo.SspTracking;
import com.tencent.klevin.ads.manager.InterstitialAdManager;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.AdDownloadHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseInterstitialAdActivity extends BaseActivity implements InterstitialAd.InterstitialAdListener {

    /**
     * Read once in onCreate; when null, the callbacks still track and report but forward nothing.
     */
    protected InterstitialAd.InterstitialAdListener listener;
    /**
     * Stored so onDestroy removes the listener under the same key it was added with.
     */
    private String listenerKey;
    /**
     * When the download helper's confirmation dialog opens (onShow), exposure timing stops. onHide
     * does nothing, so timing is not restarted from here.
     */
    private final AdDownloadHelper.DownloadStateListener confirmDialogListener = new AdDownloadHelper.DownloadStateListener() {
        @Override
        public void onShow() {
            exposureTracker.stop();
        }

        @Override
        public void onHide() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = InterstitialAdManager.getListener();
        listenerKey = getListenerKey();
        if (!TextUtils.isEmpty(listenerKey)) {
            AdDownloadHelper.addListener(listenerKey, confirmDialogListener);
        }
    }

    /**
     * Returning null or an empty string leaves the confirmation-dialog listener unregistered.
     */
    protected abstract String getListenerKey();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the manager after super.onDestroy.
        InterstitialAdManager.release();
        if (!TextUtils.isEmpty(listenerKey)) {
            AdDownloadHelper.removeListener(listenerKey);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each stop halts timing; it restarts only from onAdShow, not when the screen returns.
        exposureTracker.stop();
    }

    @Override
    public void onAdShow() {
        ARMLog.i("KLEVINSDK_interstitialAd", "ad show");
        // Posting makes the app callback run on the main thread whatever thread calls onAdShow,
        // and its exceptions are only logged.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        listener.onAdShow();
                    }
                } catch (Exception e) {
                    ARMLog.e("KLEVINSDK_interstitialAd", "ad show listener:" + e.getMessage());
                }
            }
        });
        try {
            Map<String, Object> params = new HashMap<>();
            // The map pairs a placeholder key with the value passed to the impression tracking
            // call.
            params.put("{IMP_EVENT_TYPE}", "ad_imp");
            adInfo.trackingEvent(SspTracking.EVENT_TRACKING_IMP, params);
            // The timer starts only after impression tracking succeeds; if trackingEvent throws,
            // neither the timer nor the report below runs.
            exposureTracker.start();
            EventReporter.report("InterstitialAD", adInfo.getRequestId(), "show_success", 0, "",
                    "", 0, "", "success", position, 0);
        } catch (Exception e) {
            ARMLog.e("KLEVINSDK_interstitialAd", "ad show:" + e.getMessage());
        }
    }

    @Override
    public void onAdClick() {
        ARMLog.i("KLEVINSDK_interstitialAd", "ad click");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        listener.onAdClick();
                    }
                } catch (Exception e) {
                    ARMLog.e("KLEVINSDK_interstitialAd", "ad click listener:" + e.getMessage());
                }
            }
        });
        // Click tracking mirrors show but starts no timer.
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("{CLICK_EVENT_TYPE}", "ad_click");
            adInfo.trackingEvent(SspTracking.EVENT_TRACKING_CLICK, params);
            EventReporter.report("InterstitialAD", adInfo.getRequestId(), "click_ad", 0, "",
                    "", 0, "", "success", position, 0);
        } catch (Exception e) {
            ARMLog.e("KLEVINSDK_interstitialAd", "ad click:" + e.getMessage());
        }
    }

    @Override
    public void onAdClosed() {
        ARMLog.i("KLEVINSDK_interstitialAd", "ad close");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                } catch (Exception e) {
                    ARMLog.e("KLEVINSDK_interstitialAd", "ad closed listener:" + e.getMessage());
                }
            }
        });

        // These steps are not wrapped in try, unlike show and click, so a failure here reaches the
        // caller; the skip value is the integer 1.
        Map<String, Object> params = new HashMap<>();
        params.put("{SKIP_EVENT_TYPE}", 1);
        adInfo.trackingEvent(SspTracking.EVENT_TRACKING_CLOSE, params);
    }

    @Override
    public void onAdError(final int errorCode, final String errorMessage) {
        ARMLog.i("KLEVINSDK_interstitialAd", "ad error: " + errorCode + ", " + errorMessage);
        // Errors are only forwarded to the app; no tracking or report is sent.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        listener.onAdError(errorCode, errorMessage);
                    }
                } catch (Exception e) {
                    ARMLog.e("KLEVINSDK_interstitialAd", "ad error listener:" + e.getMessage());
                }
            }
        });
    }
}
