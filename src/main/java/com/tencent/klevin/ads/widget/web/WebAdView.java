/*
 * Contract for a web ad view: give it listeners, a render timeout and HTML, then call load() or
 * show(); the page's render, clicks and close come back through Listener and WebAdListener, and a
 * missed render through RenderTimeoutListener.
 */
package com.tencent.klevin.ads.widget.web;

import android.view.View;

import com.tencent.klevin.ads.widget.listener.RenderTimeoutListener;

/**
 * A web ad: HTML rendered in a web view, whose page reports render, clicks and close back.
 */
public interface WebAdView {

    /**
     * Both listener kinds may be set at once; each receives the same events in its own terms.
     */
    void setListener(Listener listener);

    void setListener(WebAdListener listener);

    /**
     * Time the page has to render after load() or show(), in ms; 0 waits without limit.
     */
    void setRenderTimeout(long timeoutMs);

    void setRenderTimeoutListener(RenderTimeoutListener listener);

    void setHtml(String html);

    /**
     * Starts loading the HTML that was set and starts the render wait; calling it again starts
     * both afresh.
     */
    void load();

    /**
     * The same as setHtml.
     */
    void loadData(String data);

    /**
     * The same as load.
     */
    void show();

    View getView();

    View getWebView();

    void destroy();

    /**
     * Whether the page's close reaches the listeners; true unless set.
     */
    void setCloseable(boolean closeable);

    /**
     * Whether load() without HTML may load the ad's web template URL itself; the default view
     * only ever loads the HTML set.
     */
    void setAutoLoadTemplate(boolean autoLoad);

    interface Listener {
        /** the page has loaded */
        void onReady();

        /** the page has rendered the ad */
        void reportRenderSuccess();

        /**
         * errMsg is the web view's description of the error.
         */
        void onWebLoadFailed(int errorCode, String errMsg);

        /**
         * id is the value the page passed with its click.
         */
        void onClicked(int id);

        void onClosed();
    }

    interface WebAdListener {
        /** the page has rendered the ad */
        void onAdReady();

        void onAdLoadFailed(int error, String message);

        /** the rendered ad is shown */
        void onAdImpression();

        /** type 0 is the download button, any other the card */
        void onClickAd(int type);

        void onClickClose();
    }
}
