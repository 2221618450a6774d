/*
 * The platform WebView presented as a WebViewProvider. It is its own view and runs scripts without
 * a result callback. It reports readiness as soon as a callback is set, and it wraps its settings
 * anew on each request.
 */
package com.tencent.klevin.base.webview.system;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.tencent.klevin.base.webview.WebSettings2;
import com.tencent.klevin.base.webview.WebViewProvider;

/**
 * 系统WebView实现的WebViewProvider。
 */
public class AndroidWebView extends WebView implements WebViewProvider {

    public AndroidWebView(Context context) {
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
        // A new wrapper on each call, over the same underlying WebSettings, so callers need not
        // keep one.
        return new AndroidWebSettings(getSettings());
    }
}
