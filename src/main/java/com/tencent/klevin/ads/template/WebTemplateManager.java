/*
 * Downloads a template page by URL with a GET and passes its text, decoded as UTF-8, to Callback.
 * fetchTemplate uses the ad's web template URL, and EndCardTemplateLoader calls fetch with the
 * end-card URL, so both template kinds follow these failure rules.
 */
package com.tencent.klevin.ads.template;

import android.text.TextUtils;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.http.HttpCall;
import com.tencent.klevin.base.http.HttpCallback;
import com.tencent.klevin.base.http.HttpClient;
import com.tencent.klevin.base.http.HttpRequest;
import com.tencent.klevin.base.http.HttpResponse;
import com.tencent.klevin.base.log.ARMLog;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Fetches an ad's online web template. The result comes on an HTTP worker thread, or at once
 * when there is no URL; no URL, a transport failure, an error status or an empty page is a failure.
 */
public class WebTemplateManager {
    private static final String TAG = "KLEVINSDK_webTemplate";
    private static final WebTemplateManager INSTANCE = new WebTemplateManager();

    public static WebTemplateManager getInstance() {
        return INSTANCE;
    }

    public void fetchTemplate(AdInfo adInfo, Callback callback) {
        fetch(adInfo.getWebTemplateUrl(), callback);
    }

    public void fetch(final String url, final Callback callback) {
        // TextUtils.isEmpty covers both null and "", so an ad without a template URL fails
        // synchronously on the caller's thread, before any request is made.
        if (TextUtils.isEmpty(url)) {
            callback.onFailed();
            return;
        }
        HttpClient.newCall(new HttpRequest.Builder().url(url).get().build()).enqueue(new HttpCallback() {
            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                // A successful status with a zero-length body still counts as a failure, and both
                // cases log the status code with the URL.
                if (!response.isSuccessful() || response.body().length == 0) {
                    ARMLog.e(TAG, "template " + url + ": " + response.code());
                    callback.onFailed();
                    return;
                }
                // Decoded as UTF-8 whatever charset the server declares.
                callback.onSuccess(new String(response.body(), Charset.forName("UTF-8")));
            }

            @Override
            public void onFailure(HttpCall call, IOException e) {
                ARMLog.e(TAG, "template " + url + ": " + e);
                callback.onFailed();
            }
        });
    }

    public interface Callback {
        void onSuccess(String template);

        void onFailed();
    }
}
