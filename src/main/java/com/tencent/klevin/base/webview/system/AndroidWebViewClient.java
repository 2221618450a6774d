package com.tencent.klevin.base.webview.system;

import android.webkit.WebViewClient;

/**
 * 系统WebView的客户端基类，保持系统的默认行为。
 */
public class AndroidWebViewClient extends WebViewClient {
}
