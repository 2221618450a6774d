/*
 * X5's WebView presented as a WebViewProvider, in the same way as the platform version. The view
 * returns itself and runs scripts without a result callback. A readiness callback is answered at
 * once, and settings are wrapped anew on each request.
 */
package com.tencent.klevin.base.webview.x5;

import android.content.Context;
import android.view.View;

import com.tencent.klevin.base.webview.WebSettings2;
import com.tencent.klevin.base.webview.WebViewProvider;
import com.tencent.klevin.base.webview.system.AndroidWebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * X5内核WebView实现的WebViewProvider。
 */
public class X5WebView extends WebView implements WebViewProvider {

    public X5WebView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void evaluateJavascript(String expression) {
        // Passing null to the two-argument form throws the script's result away.
        evaluateJavascript(expression, null);
    }

    @Override
    public void setViewCallback(ViewCallback viewCallback) {
        // The view is ready as soon as it is created.
        if (viewCallback != null) {
            viewCallback.onViewReady();
        }
    }

    @Override
    public WebSettings2 getWebSettings() {
        // Each call wraps the view's current settings in a new AndroidWebSettings.
        return new AndroidWebSettings(getSettings());
    }
}
