/*
 * Records four wall-clock marks of a web render and derives durations as differences between them.
 * The fields are package-private so that AdStat can parcel them directly.
 */
package com.tencent.klevin.ads.stat;

/**
 * The timings of one web render, in epoch milliseconds, marked by the web ad view as it goes:
 * start, web view created, page loaded, rendered.
 */
public class RenderStat {
    long startTime;
    long webViewCreatedTime;
    long pageLoadedTime;
    long renderSuccessTime;

    public void markStart() {
        startTime = System.currentTimeMillis();
    }

    public void markWebViewCreated() {
        webViewCreatedTime = System.currentTimeMillis();
    }

    public void markPageLoaded() {
        pageLoadedTime = System.currentTimeMillis();
    }

    public void markRenderSuccess() {
        renderSuccessTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getRenderSuccessTime() {
        return renderSuccessTime;
    }

    /**
     * Fields default to 0, so a mark that was never set makes a duration equal to the other
     * timestamp: without markStart, this returns the raw webViewCreatedTime.
     */
    public long getCreateWebViewDuration() {
        return webViewCreatedTime - startTime;
    }

    /**
     * From the loaded page to the rendered ad.
     */
    public long getRenderDuration() {
        // Negative when called before markRenderSuccess: 0 minus the page-loaded time.
        return renderSuccessTime - pageLoadedTime;
    }

    /**
     * From the created web view to the rendered ad.
     */
    public long getTotalRenderDuration() {
        return renderSuccessTime - webViewCreatedTime;
    }

    /**
     * From the start to the rendered ad.
     */
    public long getLoadDuration() {
        return renderSuccessTime - startTime;
    }
}
