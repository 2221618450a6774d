/*
 * Reports X5 WebView navigation, page start and finish, and load errors to a ClientCallback, and
 * serves resource requests from a RequestInterceptor. Each lifecycle override calls the superclass
 * first and then the callback. A request goes to the interceptor only when one is set and UrlUtils
 * accepts the URL. The InterceptResponse is copied field by field into an X5 WebResourceResponse,
 * with no platform version check on either overload.
 */
package com.tencent.klevin.base.webview.client;

import android.graphics.Bitmap;

import com.tencent.klevin.base.webview.WebViewLog;
import com.tencent.klevin.base.webview.intercept.InterceptResponse;
import com.tencent.klevin.base.webview.intercept.RequestInterceptor;
import com.tencent.klevin.base.webview.intercept.UrlUtils;
import com.tencent.klevin.base.webview.x5.X5WebViewClient;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

/**
 * Klevin SDK X5内核的WebView客户端回调, 用来处理WebView加载时的各种通知和请求事件,
 * 并转发给ClientCallback。
 */
public class X5ClientWebViewClient extends X5WebViewClient {

    private ClientCallback callback;
    /**
     * Null until setResourceInterceptor is called; while it is null, every request goes to the
     * superclass.
     */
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
     * @param interceptor a RequestInterceptor object to be used.
     *
     * @see RequestInterceptor
     */
    public void setResourceInterceptor(RequestInterceptor interceptor) {
        resourceInterceptor = interceptor;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // The superclass makes the override decision and it is returned unchanged. onOverrideUrl
        // comes before onUrlLoading, and onUrlLoading fires for every URL.
        boolean overridden = super.shouldOverrideUrlLoading(webView, url);

        if (callback != null) {
            if (overridden) {
                callback.onOverrideUrl();
            }
            callback.onUrlLoading(url);
        }

        return overridden;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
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
    public void onReceivedError(WebView webView, int errorCode,
                                String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        if (callback != null) {
            callback.onReceivedError(errorCode, description, failingUrl);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebViewLog.debug("KLEVIN_WebView", "shouldInterceptRequest url: " + url);
        // Once the interceptor is consulted its answer is final: a null InterceptResponse becomes
        // a null WebResourceResponse, and the superclass is never asked.
        if (resourceInterceptor != null && UrlUtils.isLoadableUrl(url)) {
            return buildWebResourceResponse(resourceInterceptor.intercept(url));
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // request is dereferenced for logging before any check, so it must not be null.
        WebViewLog.debug("KLEVIN_WebView", "shouldInterceptRequest request uri: " + request.getUrl());
        if (resourceInterceptor != null && UrlUtils.isLoadableUri(request.getUrl())) {
            return buildWebResourceResponse(resourceInterceptor.intercept(request.getUrl()));
        }
        return super.shouldInterceptRequest(view, request);
    }

    private WebResourceResponse buildWebResourceResponse(InterceptResponse response) {
        if (response == null) {
            return null;
        }

        // Built with the no-argument constructor and setters. Unlike the system client, status
        // code, reason phrase and headers are copied on every device.
        WebResourceResponse resourceResponse = new WebResourceResponse();
        resourceResponse.setMimeType(response.getMimeType());
        resourceResponse.setEncoding(response.getEncoding());
        resourceResponse.setData(response.getData());
        resourceResponse.setStatusCodeAndReasonPhrase(response.getStatusCode(), response.getReasonPhrase());
        resourceResponse.setResponseHeaders(response.getResponseHeaders());
        return resourceResponse;
    }
}
