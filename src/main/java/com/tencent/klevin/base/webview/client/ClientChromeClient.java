/*
 * Bridges the system WebView's chrome events to a ClientCallback. Progress and title are passed on
 * after the base handling, and file chooser requests are turned into an Intent for the callback.
 */
package com.tencent.klevin.base.webview.client;

import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.tencent.klevin.base.webview.system.AndroidWebChromeClient;

/**
 * Klevin SDK ClientChromeClient, associated to SystemWebViewProvider.
 *
 * @see SystemWebViewProvider
 */
public class ClientChromeClient extends AndroidWebChromeClient {

    /**
     * Null until setCallback is called; while it is null, events reach only the superclass and
     * file chooser requests are declined.
     */
    private ClientCallback callback;

    /**
     * Sets the ClientCallback to be used.
     *
     * @param callback an ClientCallback object to be used.
     *
     * @see ClientCallback
     */
    public void setCallback(ClientCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        super.onProgressChanged(view, progress);
        if (callback != null) {
            callback.onProgressChanged(progress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (callback != null) {
            callback.onReceivedTitle(title);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> uploadMsg,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // Below Lollipop, with no callback, or with null params, this returns false, telling the
        // WebView that the request was not handled; createIntent requires API 21. The superclass
        // is not called on either path.
        if (callback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && fileChooserParams != null) {
            return callback.onShowFileChooser(uploadMsg, fileChooserParams.createIntent());
        }
        return false;
    }
}
