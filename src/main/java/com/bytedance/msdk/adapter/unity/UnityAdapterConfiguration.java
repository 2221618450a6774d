/*
 * Initializes the Unity Ads SDK and reports the adapter, network SDK and mediation versions.
 * initAdn reads "app_id" from the config and calls initUnityAds under a class-wide lock, then
 * reports the outcome to the callback.
 */
package com.bytedance.msdk.adapter.unity;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bytedance.msdk.adapter.config.IGMInitAdnResult;
import com.bytedance.msdk.adapter.config.TTBaseAdapterConfiguration;
import com.bytedance.msdk.adapter.util.Logger;
import com.bytedance.msdk.api.error.InitSdkError;
import com.unity3d.ads.UnityAds;

import java.util.Map;

public class UnityAdapterConfiguration extends TTBaseAdapterConfiguration {

    @Override
    public String getAdapterVersion() {
        return "4.0.0.2";
    }

    @Override
    public String getNetworkSdkVersion() {
        return UnityAds.getVersion();
    }

    @Override
    public void initAdn(@NonNull Context context, @NonNull Map<String, Object> config, @NonNull IGMInitAdnResult callback) {
        // The class lock serializes init calls. An empty config, or an SDK that is already
        // initialized, returns without calling the callback.
        synchronized (UnityAdapterConfiguration.class) {
            Logger.d("TMe","--==-- unity sdk initializeNetwork start");
            if (null==config || config.isEmpty()){
                return;
            }
            if (UnityAds.isInitialized()) {
                return;
            }
            String appId = (String) config.get("app_id");
            boolean success = initUnityAds(context, appId);
            if (null != callback) {
                if (success) {
                    callback.success();
                } else {
                    callback.fail(new InitSdkError(30012, "unity"));
                }
            }
        }
    }

    /**
     * Returns true once UnityAds.initialize has been called without throwing. A null context or
     * game id, or any Throwable, gives false, which initAdn reports as 30012.
     */
    private boolean initUnityAds(Context context,String gameId){
        if (null != context) {
            try {
                if (null != gameId) {
                    // The application context is used, and the logger's debug flag is passed as
                    // the third argument.
                    UnityAds.initialize(context.getApplicationContext(),
                            gameId, Logger.isDebug());
                    return true;
                }
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }
    @Override
    public boolean isNewInitFunction() {
        return true;
    }

    @Override
    public String getBiddingToken(Context context, Map<String, Object> extras) {
        // This network offers no bidding token.
        return null;
    }

    @Override
    public String getAdNetworkName() {
        return "unity";
    }

    @Override
    public String getGroMoreSdkVersion() {
        return BuildConfig.VERSION_NAME;
    }
}
