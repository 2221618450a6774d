/*
 * Hands runnables to the main looper through one shared Handler, at once or after delayMs, so they
 * run on the UI thread.
 */
package com.tencent.klevin.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts to the main thread.
 */
public class ThreadUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void runOnMainThread(Runnable task) {
        MAIN.post(task);
    }

    public static void postDelayed(Runnable task, long delayMs) {
        MAIN.postDelayed(task, delayMs);
    }
}
