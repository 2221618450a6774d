/*
 * Initializes the Klevin SDK for the mediation layer and reports the adapter's name and versions.
 * initAdn makes sure the init work runs on the main thread. It reads "app_id" from the params and
 * passes it to initSdk, which calls KlevinManager.init and relays the outcome to the
 * IGMInitAdnResult. Success is recorded through setInitedSuccess, so a later initSdk call returns
 * early once isInitedSuccess() reports true.
 */
package com.bytedance.msdk.adapter.klevin;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bytedance.msdk.adapter.config.IGMInitAdnResult;
import com.bytedance.msdk.adapter.config.TTBaseAdapterConfiguration;
import com.bytedance.msdk.adapter.util.Logger;
import com.bytedance.msdk.adapter.util.ThreadHelper;
import com.bytedance.msdk.api.error.InitSdkError;
import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.listener.InitializationListener;

import java.util.Map;

public class KlevinAdapterConfiguration extends TTBaseAdapterConfiguration {

    @Override
    public boolean isNewInitFunction() {
        return true;
    }

    @Override
    public void initAdn(@NonNull final Context context, @NonNull final Map<String, Object> params, @NonNull final IGMInitAdnResult initResult) {
        // The runnable does nothing when params is null or empty, so in that case initResult gets
        // no callback at all.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(params != null && !params.isEmpty()) {
                    final String appId = (String) params.get("app_id");
                    initSdk(context, appId, initResult);
                }
            }
        };
        // Runs inline when already on the main looper's thread. Otherwise it posts through
        // ThreadHelper.runOnUiThread, so from a worker thread initAdn returns before init has
        // started.
        if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            ThreadHelper.runOnUiThread(runnable);
        }
    }

    @Override
    public String getGroMoreSdkVersion() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public String getNetworkSdkVersion() {
        return KlevinManager.getVersion();
    }

    @Override
    public String getAdNetworkName() {
        return "klevin";
    }

    @Override
    public String getAdapterVersion() {
        return "2.5.1.2.0";
    }

    @Override
    public String getBiddingToken(Context context, Map<String, Object> map) {
        return null;
    }

    private void initSdk(Context context, String appid, final IGMInitAdnResult initResult) {
        Logger.i("TTMediationSDK_SDK_Init", "init Klevin SDK start..... " + "appId=" +appid);
        try {
            if(context != null && !TextUtils.isEmpty(appid)) {
                // After an earlier successful init this returns without calling initResult.
                if(isInitedSuccess()) {
                    return;
                } else {
                    KlevinManager.init(context, new KlevinConfig.Builder()
                            .appId(appid)
                            .build(),
                            new InitializationListener() {

                                @Override
                                public void onSuccess() {
                                    // The flag is set before notifying, so isInitedSuccess() is
                                    // already true inside success() and for any later initSdk
                                    // call.
                                    setInitedSuccess(true);
                                    if(initResult != null) {
                                        initResult.success();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorDesc) {
                                    // Klevin's errorCode and errorDesc are not passed on; this
                                    // path, bad input and a thrown exception all report the same
                                    // InitSdkError(30012, "klevin").
                                    if(initResult != null) {
                                        initResult.fail(new InitSdkError(30012, "klevin"));
                                    }
                                }

                                @Override
                                public void onIdentifier(boolean mandatory, String errDesc) {

                                }
                            });
                }
            } else {
                // Reached when context is null or appid is null or empty; TextUtils.isEmpty treats
                // both null and "" as empty.
                if(initResult != null) {
                    initResult.fail(new InitSdkError(30012, "klevin"));
                }
            }
        } catch (Throwable e) {
            // Catches any Throwable from building the config or from KlevinManager.init, so an SDK
            // exception becomes an init failure instead of propagating.
            if(initResult != null) {
                initResult.fail(new InitSdkError(30012, "klevin"));
            }
        }
    }

}
