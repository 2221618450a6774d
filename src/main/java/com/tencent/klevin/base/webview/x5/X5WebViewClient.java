package com.tencent.klevin.base.webview.x5;

import com.tencent.smtt.sdk.WebViewClient;

/**
 * X5 WebView的客户端基类，保持内核的默认行为。
 */
public class X5WebViewClient extends WebViewClient {
}
