/*
 * Thin static wrappers that pass webview error and debug messages, optionally with a throwable, to
 * ARMLog under the caller's tag.
 */
package com.tencent.klevin.base.webview;

import com.tencent.klevin.base.log.ARMLog;

public class WebViewLog {

    public static void error(String tag, String msg) {
        ARMLog.e(tag, msg);
    }

    public static void errorWithCause(String tag, String msg, Throwable cause) {
        ARMLog.e(tag, msg, cause);
    }

    public static void debug(String tag, String msg) {
        ARMLog.d(tag, msg);
    }
}
