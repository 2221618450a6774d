/*
 * Builds an X5WebView, makes it the proxy's delegate, and installs an X5ClientWebViewClient and an
 * X5ClientChromeClient so that a ClientCallback and a RequestInterceptor can observe it.
 * WebViewProvider calls are forwarded through WebViewProxy. setCallback reaches both clients,
 * while the interceptor reaches only the WebViewClient.
 */
package com.tencent.klevin.base.webview.client;

import android.content.Context;

import com.tencent.klevin.base.webview.WebViewProxy;
import com.tencent.klevin.base.webview.intercept.RequestInterceptor;
import com.tencent.klevin.base.webview.x5.X5WebView;

/**
 * Klevin SDK ClientWebView的X5内核实现类。
 */
public class X5WebViewProvider extends WebViewProxy implements ClientWebViewProvider {

    protected X5ClientWebViewClient webViewClient;
    protected X5ClientChromeClient chromeClient;
    protected final X5WebView webView;

    public X5WebViewProvider(Context context) {
        // super() must run before the view can exist, so the delegate starts null and is set as
        // soon as the X5WebView is built.
        super(null);
        webView = new X5WebView(context);
        setDelegate(webView);
        setWebViewClient(new X5ClientWebViewClient());
        setWebChromeClient(new X5ClientChromeClient());
    }

    protected void setWebViewClient(X5ClientWebViewClient webViewClient) {
        this.webViewClient = webViewClient;
        webView.setWebViewClient(this.webViewClient);
    }

    protected void setWebChromeClient(X5ClientChromeClient chromeClient) {
        this.chromeClient = chromeClient;
        webView.setWebChromeClient(this.chromeClient);
    }

    @Override
    public void setCallback(ClientCallback callback) {
        if (webViewClient != null) {
            webViewClient.setCallback(callback);
        }

        if (chromeClient != null) {
            chromeClient.setCallback(callback);
        }
    }

    /**
     * Destroys only the view; the clients keep their references to the callback and the
     * interceptor.
     */
    @Override
    public void destroy() {
        webView.destroy();
    }

    @Override
    public void setResourceInterceptor(RequestInterceptor interceptor) {
        if (webViewClient != null) {
            webViewClient.setResourceInterceptor(interceptor);
        }
    }
}
