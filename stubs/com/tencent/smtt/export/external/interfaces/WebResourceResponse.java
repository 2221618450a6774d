// Stand-in for the browser core's resource response: Android's WebResourceResponse, filled by setters.
package com.tencent.smtt.export.external.interfaces;

public class WebResourceResponse extends android.webkit.WebResourceResponse {

    public WebResourceResponse() {
        super(null, null, null);
    }
}
