/*
 * Loads and shows a Unity Ads full-screen video through the mediation layer. loadAd resolves the
 * app id from the extras and passes a new UnityFullVideo's listener to UnityAds.load for the slot
 * id. That object is what the load listener reports as loaded, so the mediation layer later calls
 * showAd on it. showAd calls UnityAds.show for the same slot id and turns Unity's show callbacks
 * into full-video listener events. The adapter keeps no reference to the ad, and destroy does
 * nothing.
 */
package com.bytedance.msdk.adapter.unity;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.msdk.adapter.TTAbsAdLoaderAdapter;
import com.bytedance.msdk.adapter.listener.ITTAdapterFullVideoAdListener;
import com.bytedance.msdk.adapter.util.Logger;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.TTAdConstant;
import com.bytedance.msdk.base.TTBaseAd;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;

public class UnityFullVideoAdapter extends TTAbsAdLoaderAdapter {

    /**
     * Persists across loads, so extras without the key fall back to an earlier id; an empty or
     * never-set id fails with 40009.
     */
    private String appId;




    @Override
    public void loadAd(Context context, Map<String, Object> localExtra) {
        // With null extras nothing is loaded and the load fails with 40009.
        if (null != localExtra) {
            if (localExtra.containsKey("tt_ad_network_config_appid")) {
                appId = (String) localExtra.get("tt_ad_network_config_appid");
            }
            if (TextUtils.isEmpty(appId)) {
                notifyAdFailed(new AdError(40009, "Unity AppId can not be null ", 40009, "Unity AppId can not be null "));
                return;
            }
            // The context is cast to Activity, which throws ClassCastException for any other
            // context.
            new UnityFullVideo().loadVideo((Activity) context, appId);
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
    class UnityFullVideo extends TTBaseAd {
        /**
         * Set only by onDestroy and read only by hasDestroyed; it does not stop a pending load or
         * show.
         */
        private boolean destroyed = false;
        void loadVideo(Activity activity, String appId) {
            UnityAds.load(UnityFullVideoAdapter.this.getAdSlotId(), new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    Logger.d("TMe","--==-- unity full loaded: " + placementId);
                    // Loaded is reported first; the cache notice then carries a 30010 error whose
                    // text records that there is no cache callback.
                    getOuterAdapter().notifyAdLoaded(UnityFullVideo.this);
                    getOuterAdapter().notifyAdVideoCache(UnityFullVideo.this,
                            new AdError(30010, "sdk no cache callback "));
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError unityAdsLoadError, String message) {
                    Logger.d("TMe","--==-- unity full load fail: " + placementId + ", s1: " + message + ", error: " + unityAdsLoadError.toString());
                    // The detail passed to the mapper is the placement id and the message joined
                    // by ", ".
                    UnityFullVideoAdapter.this.notifyAdFailed(UnityAdapterUtil.loadErrorMsg(unityAdsLoadError, placementId + ", " + message));
                }
            });
        }

        private ITTAdapterFullVideoAdListener getAdListener() {
            return (ITTAdapterFullVideoAdListener) mTTAdatperCallback;
        }

        @Override
        public boolean hasDestroyed() {
            return destroyed;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            this.destroyed = true;
        }

        @Override
        public void showAd(Activity activity, Map<TTAdConstant.GroMoreExtraKey, Object> extra) {
            UnityAds.show(activity, UnityFullVideoAdapter.this.getAdSlotId(), new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
                    Logger.d("TMe","--==-- unity full show fail: " + placementId + ", s1: " + message + ", error: " + unityAdsShowError.toString());
                    // A video player error goes to onVideoError, and no show-failure event is sent
                    // for it; every other show error is mapped and sent as onFullVideoAdShowFail.
                    if (unityAdsShowError == UnityAds.UnityAdsShowError.VIDEO_PLAYER_ERROR) {
                        if (mTTAdatperCallback instanceof ITTAdapterFullVideoAdListener) {
                            getAdListener().onVideoError();
                        }
                    } else {
                        if (mTTAdatperCallback instanceof ITTAdapterFullVideoAdListener) {
                            getAdListener().onFullVideoAdShowFail(UnityAdapterUtil.showErrorMsg(unityAdsShowError, placementId + ", " + message));
                        }
                    }
                }

                @Override
                public void onUnityAdsShowStart(String placementId) {
                    Logger.d("TMe","--==-- unity full show start: " + placementId);
                    // Each forwarded event checks the callback type first, so a null callback, or
                    // one that is not a full-video listener, receives nothing.
                    if (mTTAdatperCallback instanceof ITTAdapterFullVideoAdListener) {
                        getAdListener().onFullVideoAdShow();
                    }
                }

                @Override
                public void onUnityAdsShowClick(String placementId) {
                    Logger.d("TMe","--==-- unity full show click: " + placementId);
                    if (mTTAdatperCallback instanceof ITTAdapterFullVideoAdListener) {
                        getAdListener().onFullVideoAdClick();
                    }
                }

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
                    Logger.d("TMe","--==-- unity full show complete: " + placementId + ", complete state: " + unityAdsShowCompletionState.toString());
                    // Only COMPLETED and SKIPPED lead to onFullVideoAdClosed, after
                    // onVideoComplete or onSkippedVideo respectively; any other completion state
                    // returns early with no close event.
                    if (unityAdsShowCompletionState == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                        if (mTTAdatperCallback instanceof ITTAdapterFullVideoAdListener) {
                            getAdListener().onVideoComplete();
                        }
                    } else if (unityAdsShowCompletionState ==
                            UnityAds.UnityAdsShowCompletionState.SKIPPED) {
                        if (mTTAdatperCallback instanceof ITTAdapterFullVideoAdListener) {
                            getAdListener().onSkippedVideo();
                        }
                    } else {
                        return;
                    }
                    if (mTTAdatperCallback instanceof ITTAdapterFullVideoAdListener) {
                        getAdListener().onFullVideoAdClosed();
                    }
                }
            });
        }

        /**
         * Lets the anonymous load listener reach the enclosing adapter's notify methods.
         */
        final UnityFullVideoAdapter getOuterAdapter() {
            return UnityFullVideoAdapter.this;
        }
    }
}
