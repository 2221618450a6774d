/*
 * Thin static wrappers over android.util.Log, one for each level, which pass the tag and message
 * straight through.
 */
package com.tencent.klevin.base.log;

import android.util.Log;

/**
 * The library's log: every tag starts with KLEVINSDK_ at its callers. s() is the SDK's own level,
 * for the lines an integrator should see, written at INFO.
 */
public class ARMLog {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Writes at INFO, like i(), but puts a [SDK] prefix on the message so these lines stand apart
     * from plain i() output.
     */
    public static void s(String tag, String msg) {
        Log.i(tag, "[SDK] " + msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Passes the throwable on, so Log adds its stack trace after the message.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
