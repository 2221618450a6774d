/*
 * Requests one ad for a position from the ad server as a protobuf POST, turns the first returned
 * ad into an AdInfo, parses it and caches its creative before reporting success. Every outcome
 * reaches Callback on the main thread: onLoaded after caching, or onError through error(), which
 * logs and builds the message. The HTTP reply arrives on a worker thread, so both paths post to
 * the main thread through ThreadUtils.
 */
package com.tencent.klevin.ads.loader;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.core.AdErrorCode;
import com.tencent.klevin.base.http.HttpCall;
import com.tencent.klevin.base.http.HttpCallback;
import com.tencent.klevin.base.http.HttpClient;
import com.tencent.klevin.base.http.HttpRequest;
import com.tencent.klevin.base.http.HttpResponse;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.IdGenerator;
import com.tencent.klevin.utils.ThreadUtils;

import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

/**
 * Asks the ad server (POST /ssp/ad, an AdRequest, answered with an AdResponse) for an ad at a
 * position, parses it and caches its creative. The answer comes on the main thread.
 */
public class AdLoader {
    private static final String TAG = "KLEVINSDK_adLoader";

    public interface Callback {
        void onLoaded(AdInfo adInfo);

        void onError(int code, String message);
    }

    /**
     * adCount goes into the request's position, but only ads[0] of the reply is used.
     */
    public static void load(final long posId, int adCount, final Callback callback) {
        KlevinSdk sdk = KlevinSdk.getInstance();
        // Fails before any network work when the SDK is not initialised; even this error is
        // delivered on the main thread.
        if (!sdk.isInitialized()) {
            error(callback, AdErrorCode.SDK_NOT_INIT, null);
            return;
        }
        final Sspservice.AdRequest adRequest = new Sspservice.AdRequest();
        // The same requestId is later passed into the AdInfo built from the reply.
        adRequest.requestId = IdGenerator.generateUniqueId(sdk.getContext());
        adRequest.appId = sdk.getAppId();
        adRequest.sdkVersion = KlevinManager.getVersion();
        adRequest.position = new Sspservice.Position();
        adRequest.position.posId = posId;
        adRequest.position.adCount = adCount;
        HttpRequest request = new HttpRequest.Builder().url(sdk.getServerUrl() + "/ssp/ad")
                .post("application/x-protobuf", MessageNano.toByteArray(adRequest)).build();
        HttpClient.newCall(request).enqueue(new HttpCallback() {
            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                // An unsuccessful status such as 500 reports SERVER_ERROR with the message "ad
                // server error: HTTP 500".
                if (!response.isSuccessful()) {
                    error(callback, AdErrorCode.SERVER_ERROR, "HTTP " + response.code());
                    return;
                }
                Sspservice.AdResponse adResponse;
                try {
                    adResponse = MessageNano.mergeFrom(new Sspservice.AdResponse(), response.body());
                } catch (IOException e) {
                    error(callback, AdErrorCode.AD_DATA_ERROR, e.getMessage());
                    return;
                }
                // The server's own code is checked before the ad list: code 5 with msg "busy"
                // gives "ad server error: 5 busy", even if ads were sent.
                if (adResponse.code != 0) {
                    error(callback, AdErrorCode.SERVER_ERROR, adResponse.code + " " + adResponse.msg);
                } else if (adResponse.ads.length == 0) {
                    error(callback, AdErrorCode.NO_AD, null);
                } else {
                    cache(new AdInfo(adRequest.requestId, posId, adResponse.ads[0]), adResponse.ads[0], callback);
                }
            }

            @Override
            public void onFailure(HttpCall call, IOException e) {
                error(callback, AdErrorCode.NETWORK_ERROR, e.toString());
            }
        });
    }

    /**
     * Template URLs are copied from adm before parse(); a missing adm leaves them unset. The
     * creative download starts only when parse() succeeds and yields a creative URL.
     */
    private static void cache(AdInfo adInfo, Sspservice.Ad ad, final Callback callback) {
        if (ad.adm != null) {
            adInfo.setWebTemplateUrl(ad.adm.webTemplateUrl);
            adInfo.setEndcardTemplateUrl(ad.adm.endcardTemplateUrl);
        }
        if (!adInfo.parse() || adInfo.getCreativeUrl() == null) {
            error(callback, AdErrorCode.AD_DATA_ERROR, "no creative");
            return;
        }
        adInfo.cacheAd(new AdInfo.ICachedCallback() {
            @Override
            public void onCached(final AdInfo adInfo) {
                // onCached may come on another thread, so the success callback is posted to the
                // main thread, like the errors.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(adInfo);
                    }
                });
            }

            @Override
            public void onFailed() {
                error(callback, AdErrorCode.AD_CACHE_ERROR, null);
            }
        });
    }

    private static void error(final Callback callback, final AdErrorCode error, String detail) {
        // With a detail the message is "<error message>: <detail>"; AD_CACHE_ERROR with a null
        // detail gives just "ad creative cache failed".
        final String message = detail != null ? error.message + ": " + detail : error.message;
        ARMLog.e(TAG, "load failed: " + error.code + " " + message);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(error.code, message);
            }
        });
    }
}
