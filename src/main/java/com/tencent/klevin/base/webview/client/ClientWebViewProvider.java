package com.tencent.klevin.base.webview.client;

import com.tencent.klevin.base.webview.WebViewProvider;
import com.tencent.klevin.base.webview.intercept.RequestInterceptor;

/**
 * Klevin SDK ClientWebView接口。
 */
public interface ClientWebViewProvider extends WebViewProvider {

    /**
     * Sets the ClientCallback to be used.
     *
     * @param callback an ClientCallback object to be used.
     *
     * @see ClientCallback
     */
    void setCallback(ClientCallback callback);

    /**
     * Sets the RequestInterceptor to be used.
     *
     * @param interceptor a RequestInterceptor object to be used.
     *
     * @see RequestInterceptor
     */
    void setResourceInterceptor(RequestInterceptor interceptor);

    /**
     * Destroys the internal state of this WebView.
     */
    void destroy();
}
