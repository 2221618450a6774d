/*
 * Wraps a web view provider for a playable ad, configuring it in the constructor and forwarding
 * loading, callbacks and destruction to it.
 */
package com.tencent.klevin.ads.widget.interactive;

import android.view.View;

import com.tencent.klevin.base.jsbridge.JsBridge;
import com.tencent.klevin.base.webview.client.ClientCallback;
import com.tencent.klevin.base.webview.client.ClientWebViewProvider;

/**
 * A playable ad's page: a web view with scripts and DOM storage on, and the JS bridge when the
 * builder enabled it.
 */
public class InteractiveAdView {
    private final ClientWebViewProvider webView;
    private final JsBridge jsBridge;

    InteractiveAdView(ClientWebViewProvider webView, boolean jsBridgeEnabled) {
        this.webView = webView;
        // Scripts and DOM storage are switched on before the bridge is created and before any page
        // can load.
        webView.getWebSettings().setJavaScriptEnabled(true);
        webView.getWebSettings().setDomStorageEnabled(true);
        jsBridge = jsBridgeEnabled ? new JsBridge(webView) : null;
    }

    /**
     * @return the bridge, or null when the builder did not enable it
     */
    public JsBridge getJsBridge() {
        return jsBridge;
    }

    public View getView() {
        return webView.getView();
    }

    public void setClientCallback(ClientCallback callback) {
        webView.setCallback(callback);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void destroy() {
        // Destroys the wrapped web view; the bridge itself is not touched here.
        webView.destroy();
    }
}
