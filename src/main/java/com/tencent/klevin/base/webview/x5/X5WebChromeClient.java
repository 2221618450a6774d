package com.tencent.klevin.base.webview.x5;

import com.tencent.smtt.sdk.WebChromeClient;

/**
 * X5 WebView的Chrome客户端基类，保持内核的默认行为。
 */
public class X5WebChromeClient extends WebChromeClient {
}
