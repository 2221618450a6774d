package com.tencent.klevin.base.webview;

/**
 * WebSettings管理接口。
 */
public interface WebSettings2 {

    /**
     * Gets the WebView's user-agent string.
     *
     * @return the WebView's user-agent string.
     */
    String getUserAgentString();

    /**
     * Tells the WebView to load images automatically.
     *
     * @param flag <code>true</code> if the WebView should load images
     *             automatically.
     */
    void setLoadsImagesAutomatically(boolean flag);

    /**
     * Tells the WebView to enable JavaScript execution.
     *
     * @param flag <code>true</code> if JavaScript should be executed.
     */
    void setJavaScriptEnabled(boolean flag);

    /**
     * Sets the path for the HTML5 Geolocation API to use to store data on
     * the local filesystem.
     */
    void setGeolocationDatabasePath(String path);

    /**
     * Sets the absolute path to the directory on the filesystem where
     * databases created with HTML5 Web SQL API are stored.
     */
    void setDatabasePath(String path);

    /**
     * Informs WebView whether it needs to provide support for zooming.
     *
     * @param support <code>true</code> if WebView should support zooming
     */
    void setSupportZoom(boolean support);

    /**
     * Sets whether the WebView should support zooming using its on-screen zoom
     * controls and gestures.
     *
     * @param enabled  true if the WebView should use its built-in zoom mechanisms.
     */
    void setBuiltInZoomControls(boolean enabled);

    /**
     * Tells the WebSettings to enable HTML5 DOM storage.
     *
     * @param flag true if HTML5 DOM Storage should be used.
     */
    void setDomStorageEnabled(boolean flag);

    // -- Deprecated methods --
    /**
     * Uses the user-agent string in the underlying Webview.
     *
     * @param userAgent the user-agent string to use.
     */
    @Deprecated
    void setUserAgentString(String userAgent);

    /**
     * Deprecated together with setUserAgentString. The size is in bytes, as for the Android
     * WebSettings method of the same name. Android WebView also deprecated the application cache,
     * so callers should not rely on this having any effect.
     */
    @Deprecated
    void setAppCacheMaxSize(long appCacheMaxSize);

    /**
     * Deprecated. This is the directory for the HTML5 application cache and pairs with
     * setAppCacheMaxSize. New code should not depend on either setting being honoured.
     */
    @Deprecated
    void setAppCachePath(String appCachePath);
}
