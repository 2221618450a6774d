/*
 * Adapts Android's WebSettings to the library's WebSettings2 interface by forwarding each call
 * unchanged to the wrapped object. The two application-cache setters accept their argument and do
 * nothing with it, so callers written against WebSettings2 still work.
 */
package com.tencent.klevin.base.webview.system;

import android.webkit.WebSettings;

import com.tencent.klevin.base.webview.WebSettings2;

/**
 * WebSettings2 over Android's WebSettings.
 */
public class AndroidWebSettings implements WebSettings2 {

    /**
     * These are the settings of one live WebView: every setter changes that view at once, and
     * nothing is buffered or replayed here.
     */
    private final WebSettings settings;

    public AndroidWebSettings(WebSettings settings) {
        this.settings = settings;
    }

    @Override
    public String getUserAgentString() {
        // Reports the agent the view uses now, including one set earlier through
        // setUserAgentString.
        return settings.getUserAgentString();
    }

    @Override
    public void setLoadsImagesAutomatically(boolean flag) {
        settings.setLoadsImagesAutomatically(flag);
    }

    @Override
    public void setJavaScriptEnabled(boolean flag) {
        // Forwarded as is; the setting applies to pages loaded after the call.
        settings.setJavaScriptEnabled(flag);
    }

    @Override
    public void setGeolocationDatabasePath(String path) {
        settings.setGeolocationDatabasePath(path);
    }

    @Override
    public void setDatabasePath(String path) {
        settings.setDatabasePath(path);
    }

    @Override
    public void setSupportZoom(boolean support) {
        settings.setSupportZoom(support);
    }

    @Override
    public void setBuiltInZoomControls(boolean enabled) {
        settings.setBuiltInZoomControls(enabled);
    }

    @Override
    public void setDomStorageEnabled(boolean flag) {
        settings.setDomStorageEnabled(flag);
    }

    @Override
    public void setUserAgentString(String userAgent) {
        settings.setUserAgentString(userAgent);
    }

    @Override
    public void setAppCacheMaxSize(long appCacheMaxSize) {
        // Android WebView no longer has an application cache.
    }

    @Override
    public void setAppCachePath(String appCachePath) {
        // Android WebView no longer has an application cache.
    }
}
