/*
 * Forwards every WebViewProvider call to a replaceable delegate, and turns each call into a no-op,
 * or a null return, while no delegate is set. Subclasses can start with a null delegate and
 * install the real one later through setDelegate; calls made before that are silently dropped.
 */
package com.tencent.klevin.base.webview;

import android.view.View;

/**
 * WebView代理类。
 */
public class WebViewProxy implements WebViewProvider {

    /**
     * May be null; every forwarding method checks it first, so the proxy can be used before a
     * delegate exists.
     */
    private WebViewProvider delegate;

    public WebViewProxy(WebViewProvider delegate) {
        this.delegate = delegate;
    }

    /**
     * Replaces the target for all later calls; anything already forwarded to the old delegate,
     * such as a ViewCallback, is not carried over to the new one.
     */
    protected void setDelegate(WebViewProvider delegate) {
        this.delegate = delegate;
    }

    @Override
    public View getView() {
        if (delegate != null) {
            return delegate.getView();
        }
        return null;
    }

    @Override
    public void loadUrl(String url) {
        if (delegate != null) {
            delegate.loadUrl(url);
        }
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (delegate != null) {
            delegate.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    @Override
    public void evaluateJavascript(String expression) {
        if (delegate != null) {
            // Unlike the other methods, failures from the delegate are caught here and only their
            // message is logged, so script evaluation never throws to the caller.
            try {
                delegate.evaluateJavascript(expression);
            } catch (Throwable e) {
                WebViewLog.error("KLEVIN_WebViewProxy", "evaluateJavascript error, " + e.getMessage());
            }
        }
    }

    @Override
    public void setViewCallback(ViewCallback viewCallback) {
        if (delegate != null) {
            delegate.setViewCallback(viewCallback);
        }
    }

    @Override
    public void setInitialScale(int scaleInPercent) {
        if (delegate != null) {
            delegate.setInitialScale(scaleInPercent);
        }
    }

    @Override
    public void onResume() {
        if (delegate != null) {
            delegate.onResume();
        }
    }

    @Override
    public WebSettings2 getWebSettings() {
        if (delegate != null) {
            return delegate.getWebSettings();
        }
        return null;
    }

    @Override
    public void onPause() {
        if (delegate != null) {
            delegate.onPause();
        }
    }
}
