/*
 * Extends the base system WebViewClient to report navigation, page lifecycle and load errors to a
 * ClientCallback, and to serve resource requests from a RequestInterceptor. Each lifecycle
 * override runs the superclass first and only then notifies the callback. A resource load goes to
 * the interceptor only when one is set and UrlUtils judges the URL loadable. The InterceptResponse
 * is converted to a WebResourceResponse, and status and headers are added only on Lollipop and
 * later.
 */
package com.tencent.klevin.base.webview.client;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.tencent.klevin.base.webview.WebViewLog;
import com.tencent.klevin.base.webview.intercept.InterceptResponse;
import com.tencent.klevin.base.webview.intercept.RequestInterceptor;
import com.tencent.klevin.base.webview.intercept.UrlUtils;
import com.tencent.klevin.base.webview.system.AndroidWebViewClient;

/**
 * Klevin SDK ClientWebViewClient, associated to SystemWebViewProvider.
 *
 * @see SystemWebViewProvider
 */
public class ClientWebViewClient extends AndroidWebViewClient {

    private ClientCallback callback;
    private RequestInterceptor resourceInterceptor;

    /**
     * Sets the ClientCallback to be used.
     *
     * @param callback an ClientCallback object to be used.
     *
     * @see ClientCallback
     */
    public void setCallback(ClientCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets the RequestInterceptor to be used.
     *
     * @param resourceInterceptor a RequestInterceptor object to be used.
     *
     * @see RequestInterceptor
     */
    public void setResourceInterceptor(RequestInterceptor resourceInterceptor) {
        this.resourceInterceptor = resourceInterceptor;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The superclass makes the override decision and it is returned unchanged; the callback
        // only observes it. onOverrideUrl fires before onUrlLoading, and onUrlLoading fires for
        // every URL, whether overridden or not.
        boolean overridden = super.shouldOverrideUrlLoading(view, url);
        if (callback != null) {
            if (overridden) {
                callback.onOverrideUrl();
            }
            callback.onUrlLoading(url);
        }

        return overridden;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (callback != null) {
            callback.onPageStarted(url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (callback != null) {
            callback.onPageFinished(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (callback != null) {
            callback.onReceivedError(errorCode, description, failingUrl);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebViewLog.debug("KLEVIN_WebView", "shouldInterceptRequest url: " + url);
        // Once the interceptor is consulted its result is returned and the superclass is skipped.
        // A null InterceptResponse gives a null response, which lets the WebView load the resource
        // normally.
        if (resourceInterceptor != null && UrlUtils.isLoadableUrl(url)) {
            return buildWebResourceResponse(resourceInterceptor.intercept(url));
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The check guards request.getUrl; when it fails, the superclass decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebViewLog.debug("KLEVIN_WebView", "shouldInterceptRequest request uri: " + request.getUrl());
            if (resourceInterceptor != null && UrlUtils.isLoadableUri(request.getUrl())) {
                return buildWebResourceResponse(resourceInterceptor.intercept(request.getUrl()));
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    private WebResourceResponse buildWebResourceResponse(InterceptResponse response) {
        if (response == null) {
            return null;
        }

        // Before Lollipop only the MIME type, encoding and data carry over. Status code, reason
        // phrase and headers are dropped there because their setters need API 21.
        WebResourceResponse resourceResponse = new WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getData());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resourceResponse.setStatusCodeAndReasonPhrase(response.getStatusCode(), response.getReasonPhrase());
            resourceResponse.setResponseHeaders(response.getResponseHeaders());
        }
        return resourceResponse;
    }
}
