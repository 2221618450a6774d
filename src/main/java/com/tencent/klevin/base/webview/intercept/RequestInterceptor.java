/*
 * Lets a caller serve a page resource itself, given its URL as a string or as a Uri.
 */
package com.tencent.klevin.base.webview.intercept;

import android.net.Uri;

/**
 * 网页资源请求拦截器：返回自己的响应，或返回null让WebView自己加载。
 */
public interface RequestInterceptor {

    InterceptResponse intercept(String url);

    InterceptResponse intercept(Uri uri);
}
