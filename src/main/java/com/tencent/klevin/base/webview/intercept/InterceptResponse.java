/*
 * Carries an interceptor's resource body with its MIME type and encoding, in the shape WebView's
 * resource response takes. The status, reason phrase and headers are fixed and never vary with the
 * content.
 */
package com.tencent.klevin.base.webview.intercept;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 拦截器给出的资源响应，状态总是 200 OK（WebResourceResponse 不接受无效的状态码）。
 */
public class InterceptResponse {

    private final String mimeType;
    private final String encoding;
    private final InputStream data;

    public InterceptResponse(String mimeType, String encoding, InputStream data) {
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.data = data;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public InputStream getData() {
        return data;
    }

    public int getStatusCode() {
        return 200;
    }

    public String getReasonPhrase() {
        return "OK";
    }

    /**
     * Returns a fresh empty map on every call, so headers a caller adds to it change nothing here.
     */
    public Map<String, String> getResponseHeaders() {
        return new HashMap<>();
    }
}
