package com.tencent.klevin.base.webview.system;

import android.webkit.WebChromeClient;

/**
 * 系统WebView的Chrome客户端基类，保持系统的默认行为。
 */
public class AndroidWebChromeClient extends WebChromeClient {
}
