/*
 * Starts the library in two stages. init first stores the context, app id, server URL and folders
 * in KlevinSdk. It then asks the server's /config for the app id asynchronously. A successful
 * reply is parsed into AdConfig, and only then is the SDK marked initialised, so isInitialized
 * means the settings are loaded. Every outcome passes through answer, which logs it and posts a
 * single listener call to the main thread.
 */
package com.tencent.klevin;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.klevin.ads.core.AdErrorCode;
import com.tencent.klevin.base.config.AdConfig;
import com.tencent.klevin.base.http.HttpCall;
import com.tencent.klevin.base.http.HttpCallback;
import com.tencent.klevin.base.http.HttpClient;
import com.tencent.klevin.base.http.HttpRequest;
import com.tencent.klevin.base.http.HttpResponse;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.listener.InitializationListener;
import com.tencent.klevin.utils.ThreadUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point: init prepares KlevinSdk and takes the settings the ad server gives
 * for the app id; the answer comes on the main thread.
 */
public class KlevinManager {
    private static final String TAG = "KLEVINSDK_init";

    public static String getVersion() {
        return "2.5.1.2";
    }

    public static void init(Context context, KlevinConfig config, final InitializationListener listener) {
        final KlevinSdk sdk = KlevinSdk.getInstance();
        // Runs even when the URL check below fails, so the folders and context exist while
        // isInitialized stays false.
        sdk.init(context, config);
        if (TextUtils.isEmpty(sdk.getServerUrl())) {
            answer(listener, AdErrorCode.INIT_ERROR.code, "no ad server set (" + KlevinSdk.SERVER_PROPERTY + ")");
            return;
        }
        HttpRequest request = new HttpRequest.Builder()
                .url(sdk.getServerUrl() + "/config?app_id=" + Uri.encode(config.getAppId())).get().build();
        HttpClient.newCall(request).enqueue(new HttpCallback() {
            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                // A non-success status, such as 404, is reported with its code and message, and
                // the stored settings are left unchanged.
                if (!response.isSuccessful()) {
                    answer(listener, AdErrorCode.INIT_ERROR.code, "init refused: " + response.code() + " " + response.message());
                    return;
                }
                try {
                    // The body is decoded as UTF-8 JSON. A parse failure ends in INIT_ERROR with
                    // the SDK still uninitialised.
                    AdConfig.getInstance().update(new JSONObject(new String(response.body(), "UTF-8")));
                } catch (JSONException | IOException e) {
                    answer(listener, AdErrorCode.INIT_ERROR.code, "bad settings: " + e.getMessage());
                    return;
                }
                // Set after the settings are applied and before the listener hears of success.
                sdk.setInitialized(true);
                answer(listener, 0, null);
            }

            @Override
            public void onFailure(HttpCall call, IOException e) {
                // Transport failures use NETWORK_ERROR with the exception's text; INIT_ERROR is
                // kept for refusals and bad replies.
                answer(listener, AdErrorCode.NETWORK_ERROR.code, e.toString());
            }
        });
    }

    /**
     * Code 0 is success.
     */
    private static void answer(final InitializationListener listener, final int code, final String message) {
        ARMLog.s(TAG, code == 0 ? "init success" : "init failed: " + code + " " + message);
        // Listener calls always arrive on the main thread, whichever thread the HTTP callback ran
        // on.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    listener.onSuccess();
                } else {
                    listener.onError(code, message);
                }
            }
        });
    }
}
