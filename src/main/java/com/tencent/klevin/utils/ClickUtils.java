/*
 * One tap throttle shared by every caller, guarded by the class lock.
 */
package com.tencent.klevin.utils;

import android.os.SystemClock;

/**
 * Drops repeated taps: a click within FAST_CLICK_INTERVAL ms after the last accepted one is fast.
 */
public class ClickUtils {
    private static final long FAST_CLICK_INTERVAL = 500L;
    /**
     * Starting at minus the interval means the first click is always accepted: at time t,
     * sinceLast is t + 500.
     */
    private static long lastClickTime = -FAST_CLICK_INTERVAL;

    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        long sinceLast = now - lastClickTime;
        if (sinceLast >= 0 && sinceLast < FAST_CLICK_INTERVAL) {
            // A fast click leaves lastClickTime unchanged. With a click accepted at 1000, a click
            // at 1300 is fast and one at 1600 is accepted.
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
