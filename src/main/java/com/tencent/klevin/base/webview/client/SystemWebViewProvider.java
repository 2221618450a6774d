/*
 * Builds a system AndroidWebView, makes it the proxy's own delegate, and installs a
 * ClientWebViewClient and a ClientChromeClient so that one ClientCallback and one interceptor can
 * observe it. Base WebViewProvider calls go through WebViewProxy to the AndroidWebView.
 * setCallback fans out to both clients, while the interceptor goes only to the WebViewClient.
 */
package com.tencent.klevin.base.webview.client;

import android.content.Context;

import com.tencent.klevin.base.webview.WebViewProxy;
import com.tencent.klevin.base.webview.intercept.RequestInterceptor;
import com.tencent.klevin.base.webview.system.AndroidWebView;

/**
 * Klevin SDK ClientWebView的系统WebView实现类。
 *
 * @see ClientWebViewProvider
 */
public class SystemWebViewProvider extends WebViewProxy implements ClientWebViewProvider {

    protected ClientWebViewClient webViewClient;
    protected ClientChromeClient chromeClient;
    protected final AndroidWebView webView;

    public SystemWebViewProvider(Context context) {
        // The view cannot be created before super() runs, so the proxy starts with a null delegate
        // and is pointed at the view right afterwards.
        super(null);
        webView = new AndroidWebView(context);
        setDelegate(webView);
        setWebViewClient(new ClientWebViewClient());
        setWebChromeClient(new ClientChromeClient());
    }

    /**
     * Replacing the client drops the callback and interceptor set on the old one, so setCallback
     * and setResourceInterceptor must be called again afterwards.
     */
    protected void setWebViewClient(ClientWebViewClient webViewClient) {
        this.webViewClient = webViewClient;
        webView.setWebViewClient(this.webViewClient);
    }

    protected void setWebChromeClient(ClientChromeClient chromeClient) {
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

    @Override
    public void setResourceInterceptor(RequestInterceptor interceptor) {
        if (webViewClient != null) {
            webViewClient.setResourceInterceptor(interceptor);
        }
    }

    @Override
    public void destroy() {
        webView.destroy();
    }
}
