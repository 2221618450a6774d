package com.tencent.klevin.base.webview.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Klevin SDK ClientWebView的callback接口。<br />
 * 用来监听网页页面加载和网页跳转UrlNavigation过程。
 */
public interface ClientCallback {

    /**
     * Called when the page requests loading the url.
     *
     * @param url the url will load.
     */
    void onUrlLoading(String url);

    /**
     * Called when the url loading was overridden.
     */
    void onOverrideUrl();

    /**
     * Notify the host application that a page has started loading.
     *
     * @param url   the url of the page this WebView is loading.
     * @param favicon the favicon for this page if it already exists in the
     *                database.
     */
    void onPageStarted(String url, Bitmap favicon);

    /**
     * Notify the host application that a page has finished loading.
     *
     * @param url the url of the page this WebView finished loading.
     */
    void onPageFinished(String url);

    /**
     * Notify the host application that an error has occurred while loading a
     * reseource.
     *
     * @param errorCode The error code corresponging to the error which
     *                  occurred.
     * @param description A String describing the error.
     * @param failingUrl The url of the page which got an error.
     */
    void onReceivedError(int errorCode, String description,
                         String failingUrl);

    /**
     * Updates the WebView's progress.
     *
     * @param progress Current page loading progress.
     */
    void onProgressChanged(int progress);

    /**
     * Notify the host application to pick a file for use with a
     * { @code <input type="file" />} HTML element.
     *
     * @param filePathCallback Invoke this callback to supply the result of the file chooser.
     * @param intent the Intent to understand file browse.
     * @return true if the file chooser request is handled.
     */
    boolean onShowFileChooser(
            ValueCallback<Uri[]> filePathCallback,
            Intent intent);

    /**
     * Notify the host application to pick a file for use with a
     * { @code <input type="file" />} HTML element.
     *
     * @param uploadMsg Invoke this callback to supply the picked file.
     * @param intent the Intent to understand file browse.
     */
    void onOpenFileChooser(ValueCallback<Uri> uploadMsg,
                           Intent intent);

    /**
     * Notify the host application of the title of the current page.
     * @param title A String containing the new title of the document.
     */
    void onReceivedTitle(String title);
}
