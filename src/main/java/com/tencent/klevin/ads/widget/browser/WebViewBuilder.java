/*
 * Returns a new web view provider on each build call.
 */
package com.tencent.klevin.ads.widget.browser;

import android.content.Context;

import com.tencent.klevin.base.webview.X5CoreLoader;
import com.tencent.klevin.base.webview.client.ClientWebViewProvider;
import com.tencent.klevin.base.webview.client.SystemWebViewProvider;
import com.tencent.klevin.base.webview.client.X5WebViewProvider;

/**
 * 创建WebView：X5内核已就绪时用X5，否则用系统WebView。
 */
public class WebViewBuilder {

    private final Context context;

    public WebViewBuilder(Context context) {
        this.context = context;
    }

    public ClientWebViewProvider build() {
        // Checked on every build and not cached, so a core that finishes loading later is used by
        // the next build.
        if (X5CoreLoader.isX5CoreInited(context)) {
            return new X5WebViewProvider(context);
        }
        return new SystemWebViewProvider(context);
    }
}
