// Stand-in for the browser core's SDK entry point (a renderer is not rebuilt): its "core" is
// Android's own WebView, which is ready once initX5Environment has run.
package com.tencent.smtt.sdk;

import android.content.Context;

import java.util.Map;

public class QbSdk {

    private static volatile boolean coreReady;

    /** The library passes null; the stand-in calls nothing on it. */
    public interface PreInitCallback {
    }

    public static boolean isTbsCoreInited() {
        return coreReady;
    }

    /** The stand-in's core is Android's WebView, so it has no settings to take. */
    public static void initTbsSettings(Map<String, Object> settings) {
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        // The core is ready at once here, while the real SDK loads its X5 core first.
        coreReady = true;
    }
}
