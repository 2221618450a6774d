/*
 * Passes X5 chrome events to a ClientCallback: progress and title go after the base handling, and
 * both file chooser styles go as an Intent for the callback. With no callback, the legacy chooser
 * is answered with null and the newer one is declined.
 */
package com.tencent.klevin.base.webview.client;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.klevin.base.webview.x5.X5WebChromeClient;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * Klevin SDK X5的Chrome客户端回调封装，用来处理加载进度、标题和文件选择等。
 *
 * @see X5WebViewProvider
 */
public class X5ClientChromeClient extends X5WebChromeClient {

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
    public void onProgressChanged(WebView webView, int progress) {
        super.onProgressChanged(webView, progress);
        if (callback != null) {
            callback.onProgressChanged(progress);
        }
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        super.onReceivedTitle(webView, title);
        if (callback != null) {
            callback.onReceivedTitle(title);
        }
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                String capture) {
        if (callback != null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
            callback.onOpenFileChooser(uploadMsg, intent);
        } else if (uploadMsg != null) {
            // Answering with null means the pending upload request still gets a value instead of
            // being left waiting.
            uploadMsg.onReceiveValue(null);
        }
    }

    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // Any error from createIntent or from the callback is printed and treated as not handled,
        // so the method returns false.
        if (callback != null && fileChooserParams != null) {
            try {
                return callback.onShowFileChooser(filePathCallback, fileChooserParams.createIntent());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return false;
    }
}
