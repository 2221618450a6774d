/*
 * Builds the web view and adds it to the container at construction, then on each load() resets the
 * render state, arms a main-looper timeout and loads the stored HTML with the base URL. The
 * renderEnded flag is shared by the render, failure and timeout paths: the first to run sets it
 * and cancels the timer, and the later ones return at once. The bridge posts the page's calls to
 * the main thread, and the timer runs there as well. Clicks, closes and page-finished reports are
 * not tied to that flag.
 */
package com.tencent.klevin.ads.widget.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.tencent.klevin.ads.ad.AdSize;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.core.AdErrorCode;
import com.tencent.klevin.ads.stat.RenderStat;
import com.tencent.klevin.ads.widget.browser.WebViewBuilder;
import com.tencent.klevin.ads.widget.listener.RenderTimeoutListener;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.client.ClientCallback;
import com.tencent.klevin.base.webview.client.ClientWebViewProvider;
import com.tencent.klevin.utils.DeviceUtils;
import com.tencent.klevin.utils.ThreadUtils;

/**
 * Renders an ad's HTML in a web view (WebViewBuilder) added to the container. The page calls the
 * JS interface "KlevinWebAd": onRender() once the ad is rendered, onClick(int) and onClose().
 * The render stat of the ad is marked on the way: start, web view created, page loaded, rendered.
 * Rendering, a page error or the render timeout ends the wait; whichever comes first is told,
 * the others are dropped.
 */
public class DefaultWebAdView implements WebAdView {
    private static final String TAG = "KLEVINSDK_webAdView";

    private final ClientWebViewProvider webView;
    private final RenderStat renderStat;
    private final String baseUrl;
    /**
     * Main-looper handler, so the timeout task runs on the same thread the bridge hands the page's
     * calls to.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private WebAdListener webAdListener;
    private RenderTimeoutListener renderTimeoutListener;
    /**
     * Zero by default, in which case load() arms no timer and the wait has no limit.
     */
    private long renderTimeout;
    /**
     * Set at each load(); the timeout listener gets it as the start and has it subtracted for the
     * duration.
     */
    private long loadStartTime;
    private String html;
    /**
     * Read when a close arrives, so a change affects later closes only.
     */
    private boolean closeable = true;
    /**
     * True once render, failure, timeout or destroy has ended the wait; load() clears it.
     */
    private boolean renderEnded;
    /**
     * Keeps the page-loaded stat to one mark per load, whether page finish or render reaches it
     * first.
     */
    private boolean pageLoaded;

    private final Runnable renderTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // A run that comes after another path ended the wait reports nothing.
            if (renderEnded) {
                return;
            }
            renderEnded = true;
            long now = System.currentTimeMillis();
            ARMLog.e(TAG, "render timeout after " + renderTimeout + " ms");
            if (renderTimeoutListener != null) {
                // E.g. load at 1000 ms with a 3000 ms timeout: now is about 4000, so the duration
                // is about 3000.
                renderTimeoutListener.onTimeout(loadStartTime, now, now - loadStartTime,
                        AdErrorCode.AD_WEB_RENDER_TIMEOUT.code, AdErrorCode.AD_WEB_RENDER_TIMEOUT.message);
            }
        }
    };

    /**
     * @param adSize  width and height in dp, -1 to fill the container
     * @param baseUrl the page's base URL, empty for none
     */
    public DefaultWebAdView(Context context, ViewGroup container, AdInfo adInfo, AdSize adSize, String baseUrl) {
        // An empty base URL is passed on as null, which the web view treats as about:blank.
        this.baseUrl = TextUtils.isEmpty(baseUrl) ? null : baseUrl;
        renderStat = adInfo.getAdStat().getRenderStat();
        // The start mark precedes building the web view, so the gap to the next mark is its
        // creation time.
        renderStat.markStart();
        webView = new WebViewBuilder(context).build();
        renderStat.markWebViewCreated();
        // Without JavaScript the page could never call the bridge, and only the timeout could end
        // the wait.
        webView.getWebSettings().setJavaScriptEnabled(true);
        ((WebView) webView.getView()).addJavascriptInterface(new Bridge(), "KlevinWebAd");
        // Page finish and load errors arrive through this callback.
        webView.setCallback(new PageCallback());
        // With no container the view is still built; the caller can add getView() itself.
        if (container != null) {
            container.addView(webView.getView(), new ViewGroup.LayoutParams(
                    size(context, adSize.getWidth()), size(context, adSize.getHeight())));
        }
    }

    /**
     * E.g. -1 gives MATCH_PARENT, 320 is converted from dp to px, and 0 gives a zero size.
     */
    private static int size(Context context, float dp) {
        return dp < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : DeviceUtils.dp2px(context, dp);
    }

    /**
     * Both listener kinds may be set together; every event goes to each one that is set.
     */
    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setListener(WebAdListener listener) {
        this.webAdListener = listener;
    }

    /**
     * Only read by load(), so a change takes effect on the next load or show.
     */
    @Override
    public void setRenderTimeout(long timeoutMs) {
        this.renderTimeout = timeoutMs;
    }

    @Override
    public void setRenderTimeoutListener(RenderTimeoutListener listener) {
        this.renderTimeoutListener = listener;
    }

    /**
     * Only stores the HTML; nothing is loaded until load() or show().
     */
    @Override
    public void setHtml(String html) {
        this.html = html;
    }

    @Override
    public void load() {
        loadStartTime = System.currentTimeMillis();
        // Cleared so a repeat load can report render, failure or timeout again.
        renderEnded = false;
        pageLoaded = false;
        // Drops any timer from an earlier load, so at most one is pending.
        handler.removeCallbacks(renderTimeoutTask);
        if (renderTimeout > 0) {
            handler.postDelayed(renderTimeoutTask, renderTimeout);
        }
        // With no HTML nothing loads, and a set timeout will still fire.
        if (html != null) {
            // Loaded as UTF-8 HTML with a null history URL.
            webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        }
    }

    @Override
    public void loadData(String data) {
        setHtml(data);
    }

    /**
     * Same as load(): a second call reloads the page and restarts the timer.
     */
    @Override
    public void show() {
        load();
    }

    @Override
    public View getView() {
        return webView.getView();
    }

    @Override
    public View getWebView() {
        return webView.getView();
    }

    @Override
    public void destroy() {
        // Cancelled first so the timer cannot fire after the view is gone.
        handler.removeCallbacks(renderTimeoutTask);
        // Set so a bridge call still queued for the main thread cannot report render or failure
        // after destroy.
        renderEnded = true;
        // Clicks and closes that arrive later find no listener.
        listener = null;
        webAdListener = null;
        webView.destroy();
    }

    @Override
    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    /** Only the HTML set is loaded, never the template's URL by itself. */
    @Override
    public void setAutoLoadTemplate(boolean autoLoad) {
    }

    /**
     * Reached on the main thread from the page's onRender.
     */
    private void onRendered() {
        if (renderEnded) {
            return;
        }
        renderEnded = true;
        // Cancels the timer so the timeout cannot report after success.
        handler.removeCallbacks(renderTimeoutTask);
        // Marks page loaded first if page finish has not come yet, so the stat never has render
        // success without a page load.
        markPageLoaded();
        renderStat.markRenderSuccess();
        if (listener != null) {
            listener.reportRenderSuccess();
        }
        // The web-ad listener is told ready and then impression, in that order, for the same
        // render.
        if (webAdListener != null) {
            webAdListener.onAdReady();
            webAdListener.onAdImpression();
        }
    }

    /**
     * At the page's load, or at its render if that comes first.
     */
    private void markPageLoaded() {
        if (!pageLoaded) {
            pageLoaded = true;
            renderStat.markPageLoaded();
        }
    }

    /**
     * Only the first error of a load is reported; errors after render or timeout are dropped.
     */
    private void onLoadFailed(int errorCode, String description) {
        if (renderEnded) {
            return;
        }
        renderEnded = true;
        handler.removeCallbacks(renderTimeoutTask);
        ARMLog.e(TAG, "page failed: " + errorCode + ", " + description);
        if (listener != null) {
            listener.onWebLoadFailed(errorCode, description);
        }
        if (webAdListener != null) {
            webAdListener.onAdLoadFailed(errorCode, description);
        }
    }

    /**
     * The page's side. Its calls come on the web view's script thread and are handed to the main
     * thread.
     */
    private class Bridge {
        @JavascriptInterface
        public void onRender() {
            // Handed to the main thread, where the timer also runs, so the render check and the
            // timeout happen in one order.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onRendered();
                }
            });
        }

        /**
         * The id is passed on as the page sent it, with no check of renderEnded, so clicks are
         * passed even after a timeout.
         */
        @JavascriptInterface
        public void onClick(final int id) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onClicked(id);
                    }
                    if (webAdListener != null) {
                        webAdListener.onClickAd(id);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onClose() {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Checked when the close runs, not when the page called it.
                    if (!closeable) {
                        return;
                    }
                    if (listener != null) {
                        listener.onClosed();
                    }
                    if (webAdListener != null) {
                        webAdListener.onClickClose();
                    }
                }
            });
        }
    }

    private class PageCallback implements ClientCallback {
        @Override
        public void onPageFinished(String url) {
            // Marks only if render has not marked it already.
            markPageLoaded();
            // Told on every page finish, also after a timeout or failure.
            if (listener != null) {
                listener.onReady();
            }
        }

        @Override
        public void onReceivedError(int errorCode, String description, String failingUrl) {
            // Ends the wait as a failure unless it has already ended.
            onLoadFailed(errorCode, description);
        }

        @Override
        public void onUrlLoading(String url) {
        }

        @Override
        public void onOverrideUrl() {
        }

        @Override
        public void onPageStarted(String url, Bitmap favicon) {
        }

        @Override
        public void onProgressChanged(int progress) {
        }

        @Override
        public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, Intent intent) {
            // Returns false and keeps no reference to the chooser callback.
            return false;
        }

        @Override
        public void onOpenFileChooser(ValueCallback<Uri> uploadMsg, Intent intent) {
        }

        @Override
        public void onReceivedTitle(String title) {
        }
    }
}
