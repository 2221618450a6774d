package com.tencent.klevin.base.webview;

import android.view.View;

/**
 * WebView接口
 */
public interface WebViewProvider {

    /**
     * Return the view object displayed when WebView is working.
     *
     * @return the view object of WebView or null.
     */
    View getView();

    /**
     * Loads the given URL.
     *
     * @param url the URL of the resource to load
     */
    void loadUrl(String url);

    /**
     * Loads the given data into this WebView using a 'data' scheme URL.
     *
     * @param baseUrl the URL to use as the page's base URL.
     * @param data the data to be loaded
     * @param mimeType the MIME type (i.e. text/html) of the data in baseUrl
     * @param encoding the encoding of the data
     * @param historyUrl the URL to use as the history entry.
     */
    void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                             String encoding, String historyUrl);

    /**
     * Evaluates JavaScript in the context of the currently displayed page.
     *
     * @param expression The JavaScript to evaluate.
     */
    void evaluateJavascript(String expression);

    /**
     * 设置WebView的ViewCallback回调接口
     *
     * @param viewCallback the callback to be notified
     */
    void setViewCallback(ViewCallback viewCallback);

    /**
     * Callback of the WebView's view.
     */
    interface ViewCallback {
        /**
         * Invoked by the provider once its view is ready. WebViewProxy forwards the callback only
         * while it has a delegate, so a callback set on a proxy with no delegate is dropped and
         * never fires. Implementations should not assume it is called more than once.
         */
        void onViewReady();
    }

    /**
     * Sets the initial scale for this WebView.
     *
     * @param scaleInPercent the initial scale in percent
     */
    void setInitialScale(int scaleInPercent);

    /**
     * Notify the WebView of a paused state.
     */
    void onPause();

    /**
     * Notify the WebView of a resume state.
     */
    void onResume();

    /**
     * Gets a WebSettings from this WebView.
     *
     * @return the WebSettings, or null.
     */
    WebSettings2 getWebSettings();
}
