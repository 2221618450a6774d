/*
 * Finds the object registered as "KlevinWebAd" on the shadowed web view and invokes, by
 * reflection, every public method with the given name. It then idles the main looper so what the
 * call posted runs before the caller asserts.
 */
package com.tencent.klevin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;

/**
 * Plays a web ad's page: calls the "KlevinWebAd" interface the web ad view registered, then runs
 * what the call posts to the main thread.
 */
public class WebAdPage {
    public static void call(WebView web, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("KlevinWebAd");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
