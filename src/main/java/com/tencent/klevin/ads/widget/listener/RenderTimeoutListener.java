/*
 * Callback for a web ad whose render wait ran out before the page reported rendering.
 */
package com.tencent.klevin.ads.widget.listener;

/**
 * Told when a web ad has not rendered within its render timeout: the load's start and the
 * moment of the timeout (epoch ms), the time waited in ms, and the error.
 */
public interface RenderTimeoutListener {
    /**
     * duration is endTime minus startTime.
     */
    void onTimeout(long startTime, long endTime, long duration, int errorCode, String errorMessage);
}
