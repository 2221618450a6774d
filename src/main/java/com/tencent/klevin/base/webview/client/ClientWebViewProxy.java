/*
 * Extends WebViewProxy with the client-only calls (callback, interceptor and destroy). It forwards
 * them to a ClientWebViewProvider delegate and ignores them while that delegate is null.
 */
package com.tencent.klevin.base.webview.client;

import com.tencent.klevin.base.webview.WebViewProxy;
import com.tencent.klevin.base.webview.intercept.RequestInterceptor;

/**
 * Klevin SDK ClientWebViewProvider的代理类。
 *
 * @see ClientWebViewProvider
 */
public class ClientWebViewProxy extends WebViewProxy implements ClientWebViewProvider {

    /**
     * Shadows the base field with the narrower type. The constructor and setDelegate set both
     * fields together, so base calls and client calls reach the same object.
     */
    private ClientWebViewProvider delegate;

    public ClientWebViewProxy(ClientWebViewProvider delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    protected void setDelegate(ClientWebViewProvider delegate) {
        super.setDelegate(delegate);
        this.delegate = delegate;
    }

    @Override
    public void setCallback(ClientCallback callback) {
        if (delegate != null) {
            delegate.setCallback(callback);
        }
    }

    @Override
    public void destroy() {
        if (delegate != null) {
            delegate.destroy();
        }
    }

    @Override
    public void setResourceInterceptor(RequestInterceptor interceptor) {
        if (delegate != null) {
            delegate.setResourceInterceptor(interceptor);
        }
    }
}
