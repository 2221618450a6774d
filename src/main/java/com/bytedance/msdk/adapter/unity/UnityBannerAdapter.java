/*
 * Loads a Unity Ads banner, waiting for the Unity SDK to finish initializing when needed. loadAd
 * checks the slot and an app id from the extras, then creates an inner UnityBannerAd and calls
 * loadBanner. If the SDK is initialized, loadBanner builds and loads a BannerView on the UI
 * thread. If not, it starts a background HandlerThread and posts message 1 after 50 ms; handleMsg
 * answers by calling loadBanner again and spending one unit of retryCount. The thread, the handler
 * and the retry budget live on the outer adapter and are shared with the inner ad.
 */
package com.bytedance.msdk.adapter.unity;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.bytedance.msdk.adapter.ad.GMBannerBaseAdapter;
import com.bytedance.msdk.adapter.listener.ITTAdapterBannerAdListener;
import com.bytedance.msdk.adapter.util.Logger;
import com.bytedance.msdk.adapter.util.TTLogUtil;
import com.bytedance.msdk.adapter.util.WeakHandler;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdErrorUtil;
import com.bytedance.msdk.base.TTBaseAd;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorCode;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class UnityBannerAdapter extends GMBannerBaseAdapter
    implements WeakHandler.IHandler {

    public static final String TAG = "UnityBannerAdapter";

    //Handler thread used to retry loading while the Unity SDK is still initializing
    private HandlerThread handlerThread = null;
    private WeakHandler handler = null;
    /**
     * With 255 retries 50 ms apart, polling gives up about 12.75 s after the first failed check.
     * The count is not reset between loads on the same adapter.
     */
    private final AtomicInteger retryCount = new AtomicInteger(255);

    private UnityBannerAd bannerAd = null;

    private Context context;

    /**
     * Kept across loads, so later extras without the key reuse the earlier value.
     */
    private String appId;


    @Override
    public void loadAd(Context context, Map<String, Object> localExtra) {
        super.loadAd(context, localExtra);
        this.context = context;
        if (mGMAdSlotBanner == null) {
            notifyLoadFailBecauseGMAdSlotIsNull();
            return;
        }
        if (null != localExtra) {
            if (localExtra.containsKey("tt_ad_network_config_appid")) {
                appId = (String) localExtra.get("tt_ad_network_config_appid");
            }
            if (TextUtils.isEmpty(appId)) {
                notifyAdFailed(new AdError(40009, "Unity AppId can not be null ", 40009, "Unity AppId can not be null "));
                return;
            }
            bannerAd = new UnityBannerAd();
            // The context must be an Activity; for any other context the cast throws
            // ClassCastException.
            bannerAd.loadBanner((Activity) context);
        } else {
            notifyAdFailed(new AdError(40009, "Unity AppId can not be null ", 40009, "Unity AppId can not be null "));
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public String getAdNetWorkName() {
        return "unity";
    }
    @Override
    public String getSdkVersion() {
        return UnityAds.getVersion();
    }
    /**
     * Each message 1 triggers one retry. At count 1, the retry posts another message and the count
     * drops to 0, so the block below quits the thread before that message runs and fails the load
     * if the SDK is still not initialized.
     */
    @Override
    public void handleMsg(Message msg) {
        if (msg.what == 1) {
            if (bannerAd != null && retryCount.get() > 0) {
                bannerAd.loadBanner((Activity) context);
                retryCount.decrementAndGet();
            }
        }
        // Once the budget is spent, the polling thread is stopped, and a load that found the SDK
        // still not initialized fails with 30001.
        if (retryCount.get() <= 0) {
            //关闭线程
            if (null != bannerAd) {
                bannerAd.releaseHandlerThread();
                if (!UnityAds.isInitialized()) {
                    notifyAdFailed(new AdError(30001, AdError.messageFormat("{0} sdk not initialized !!!! ", "unity")));
                }
            }
        }
    }

    /**
     * Holds the BannerView and acts as its listener; hasNotified ensures that only the first load
     * or fail result is reported.
     */
    class UnityBannerAd extends TTBaseAd implements BannerView.IListener {
        private BannerView bannerView;

        @Override
        public View getAdView() {
            return bannerView;
        }

        @Override
        public boolean hasDestroyed() {
            return bannerView == null;
        }

        /**
         * Clears the listener, destroys the view and nulls it, which makes getAdView return null
         * and hasDestroyed return true.
         */
        @Override
        public void onDestroy() {
            if (bannerView != null) {
                bannerView.setListener(null);
                bannerView.destroy();
                bannerView = null;
            }
        }

        private ITTAdapterBannerAdListener getAdListener() {
            return (ITTAdapterBannerAdListener) mTTAdatperCallback;
        }

        /**
         * Avoid repeated notification of the load result
         */
        private boolean hasNotified = false;

        /**
         * Release thread polling instance
         */
        private void releaseHandlerThread() {
            // Quitting the looper drops any pending retry message. Both fields are cleared, so the
            // next uninitialized check creates a fresh thread and handler. Failures while quitting
            // are ignored.
            if (null != handlerThread) {
                try {
                    handlerThread.getLooper().quit();
                    handlerThread.quit();
                    handlerThread = null;
                    handler = null;
                } catch (Throwable ignored) {
                }
            }
        }

        void loadBanner(final Activity activity) {
            Logger.e("TTMediationSDK", TTLogUtil.getTagThirdLevelById(UnityBannerAdapter.this.getAdapterRit(), UnityBannerAdapter.this.getAdSlotId())
                    + "loadBannerAd=" + UnityAds.isInitialized());
            // Initialization is checked afresh on each call, so a retry that finds the SDK ready
            // takes this branch.
            if (UnityAds.isInitialized()) {
                // A retry runs on the polling thread: it is stopped, and the view is made on the
                // UI thread.
                releaseHandlerThread();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bannerView = new BannerView(activity, UnityBannerAdapter.this.getAdSlotId(),
                                UnityBannerSize.getDynamicSize(activity.getApplicationContext()));
                        bannerView.setListener(UnityBannerAd.this);
                        bannerView.load();
                    }
                });
            } else {
                Logger.e("TTMediationSDK", "Unity Banner Ad is initing..., retry once");
                // The thread and handler are created once and reused by later retries until
                // releaseHandlerThread clears them.
                if (null == handlerThread) {
                    handlerThread = new HandlerThread("unity-banner");
                    handlerThread.start();
                }
                if (null == handler) {
                    handler = new WeakHandler(handlerThread.getLooper(), UnityBannerAdapter.this);
                }
                // Each uninitialized check posts one message 50 ms ahead, and handleMsg counts it
                // against retryCount.
                handler.sendEmptyMessageDelayed(1, 50);
            }
        }

        @Override
        public void onBannerLoaded(BannerView bannerAdView) {
            if (!hasNotified) {
                hasNotified = true;
                UnityBannerAdapter.this.notifyAdLoaded(this);
            }
        }

        @Override
        public void onBannerClick(BannerView bannerAdView) {
            // Click and leave-application events are forwarded only when the callback is a banner
            // listener; they are logged either way.
            if (mTTAdatperCallback instanceof ITTAdapterBannerAdListener) {
                getAdListener().onAdClicked();
            }
            Logger.e("TTMediationSDK",TTLogUtil.getTagThirdLevelById(UnityBannerAdapter.this.getAdapterRit(), UnityBannerAdapter.this.getAdSlotId()) + "Unity Ad onUnityBannerClick");
        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
            if (!hasNotified) {
                hasNotified = true;
                // The banner error code is reduced to a small local code by mapErrorCode, and the
                // SDK's message is kept.
                UnityBannerAdapter.this.notifyAdFailed(AdErrorUtil.obtainAdError(mapErrorCode(errorInfo.errorCode),
                        errorInfo.errorMessage));
            }
        }

        @Override
        public void onBannerLeftApplication(BannerView bannerView) {
            if (mTTAdatperCallback instanceof ITTAdapterBannerAdListener) {
                getAdListener().onAdLeftApplication();
            }
            Logger.e("TTMediationSDK",TTLogUtil.getTagThirdLevelById(UnityBannerAdapter.this.getAdapterRit(), UnityBannerAdapter.this.getAdSlotId()) + "Unity Ad onBannerLeftApplication");
        }

        /**
         * NO_FILL, NATIVE_ERROR and WEBVIEW_ERROR each get their own code; UNKNOWN and any other
         * value give 1.
         */
        private int mapErrorCode(BannerErrorCode errorCode) {
            switch (errorCode) {
                case NO_FILL:
                    return 4;
                case NATIVE_ERROR:
                    return 2;
                case WEBVIEW_ERROR:
                    return 3;
                case UNKNOWN:
                default:
                    return 1;
            }
        }
    }
}
