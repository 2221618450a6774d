// Stand-in for the browser core's resource request: the URL of a request Android's WebView makes.
package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

public interface WebResourceRequest {
    Uri getUrl();
}
