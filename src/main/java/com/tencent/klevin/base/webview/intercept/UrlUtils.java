/*
 * Tells whether a URL's scheme is http or https, ignoring case; an empty or null input gives
 * false.
 */
package com.tencent.klevin.base.webview.intercept;

import android.net.Uri;
import android.text.TextUtils;

/**
 * 只有 http(s) 资源交给拦截器。
 */
public class UrlUtils {

    public static boolean isLoadableUrl(String url) {
        return !TextUtils.isEmpty(url) && isLoadableUri(Uri.parse(url));
    }

    public static boolean isLoadableUri(Uri uri) {
        return uri != null && ("http".equalsIgnoreCase(uri.getScheme())
                || "https".equalsIgnoreCase(uri.getScheme()));
    }
}
