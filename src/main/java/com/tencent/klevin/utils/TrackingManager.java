/*
 * Sends the install tracking urls stored per package in AppInstallTracker.INSTALL_TRACK_URLS.
 * track takes each package's list out of that map, fills the event, client time and network macros
 * into each url, and send fires an asynchronous GET whose result is only logged. Because the list
 * is removed before sending, a second track for the same package sends nothing.
 */
package com.tencent.klevin.utils;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.base.http.HttpCall;
import com.tencent.klevin.base.http.HttpCallback;
import com.tencent.klevin.base.http.HttpClient;
import com.tencent.klevin.base.http.HttpRequest;
import com.tencent.klevin.base.http.HttpResponse;
import com.tencent.klevin.base.log.ARMLog;

import java.io.IOException;
import java.util.List;

/**
 * Sends the install tracking that AppInstallTracker keeps for each package, once.
 */
public class TrackingManager {
    private static final String TAG = "KLEVINSDK_tracking";
    private static final TrackingManager INSTANCE = new TrackingManager();

    public static TrackingManager getInstance() {
        return INSTANCE;
    }

    /**
     * Each package's install tracking urls, with macroKey replaced by eventType, plus the client
     * time and network macros. The urls are forgotten as they are sent.
     */
    public void track(List<String> packageNames, String eventType, String macroKey) {
        for (String packageName : packageNames) {
            // remove both reads and forgets the list, so a repeated call sends nothing for this
            // package; packages without a list are skipped.
            List<String> urls = AppInstallTracker.INSTALL_TRACK_URLS.remove(packageName);
            if (urls == null) {
                continue;
            }
            for (String url : urls) {
                // Each url gets its own reading of the current time in milliseconds and of the
                // network type from the SDK's context.
                send(url.replace(macroKey, eventType)
                        .replace("{CLIENT_TIME}", String.valueOf(System.currentTimeMillis()))
                        .replace("{NETWORK}", String.valueOf(NetworkUtil.getNetworkType(KlevinSdk.getInstance().getContext()))));
            }
        }
    }

    private void send(final String url) {
        ARMLog.i(TAG, "sendRequest:" + url);
        // enqueue returns at once; both outcomes are only logged, and a failed url is not sent
        // again because its list is already gone.
        HttpClient.newCall(new HttpRequest.Builder().url(url).get().build()).enqueue(new HttpCallback() {
            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                ARMLog.v(TAG, "install tracking " + response.code() + ": " + url);
            }

            @Override
            public void onFailure(HttpCall call, IOException e) {
                ARMLog.e(TAG, "install tracking failed: " + url + " " + e);
            }
        });
    }
}
