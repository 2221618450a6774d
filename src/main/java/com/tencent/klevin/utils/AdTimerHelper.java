/*
 * Keeps a running exposure clock on the main looper. exposedMs holds finished spans and startTime
 * marks the open one. Start and stop may be called repeatedly. report reads both values without
 * stopping the clock.
 */
package com.tencent.klevin.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.klevin.ads.bean.AdInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 曝光计时：start/stop 之间的时长累加为曝光时长，report 以曝光结束事件上报曝光与播放时长。
 * 计时期间每秒回调一次 TimerCallback。
 */
public class AdTimerHelper {
    private static final long TICK_MS = 1000L;

    private final AdInfo adInfo;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TimerCallback callback;
    /**
     * -1 means the clock is stopped. start and stop check this, so repeated calls neither
     * double-count time nor post a second tick.
     */
    private long startTime = -1;
    private long exposedMs;
    private int playedMs;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.onTimer();
            }
            // Reposts itself, so ticks continue once a second until stop removes them.
            handler.postDelayed(this, TICK_MS);
        }
    };

    public AdTimerHelper(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public void start() {
        start(null);
    }

    public void start(TimerCallback callback) {
        // The callback is replaced even while the clock runs, so a second start swaps the receiver
        // without restarting timing.
        this.callback = callback;
        if (startTime < 0) {
            startTime = SystemClock.elapsedRealtime();
            handler.postDelayed(tick, TICK_MS);
        }
    }

    public void stop() {
        if (startTime >= 0) {
            exposedMs += SystemClock.elapsedRealtime() - startTime;
            startTime = -1;
        }
        handler.removeCallbacks(tick);
    }

    public void update(int playedMs) {
        this.playedMs = playedMs;
    }

    /**
     * Sends the exposure so far (plus extraMs) and the played time as the impression-end event.
     */
    public void report(long extraMs, int playedMs) {
        update(playedMs);
        // Adds the open span without closing it. For example, 3000 ms of earlier spans, 2000 ms
        // into the current span and extraMs 500 give 5500.
        long exposure = exposedMs + extraMs
                + (startTime >= 0 ? SystemClock.elapsedRealtime() - startTime : 0);
        Map<String, Object> values = new HashMap<String, Object>(4);
        values.put("{IMP_DURATION}", exposure);
        values.put("{PLAY_DURATION}", this.playedMs);
        adInfo.trackingEvent(AdInfo.SspTracking.EVENT_TRACKING_IMPEND, values);
    }

    public interface TimerCallback {
        void onTimer();
    }
}
