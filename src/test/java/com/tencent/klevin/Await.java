/*
 * Polls a test condition while the library works on its own threads, idling the Robolectric main
 * looper before each check so callbacks posted there run first. untilLogged waits through until
 * for a tag's log message, then pauses and idles once more.
 */
package com.tencent.klevin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

/**
 * Waits for the library's worker threads, running what they post to the main thread meanwhile.
 */
public class Await {
    /**
     * Makes up to 500 checks with a 20 ms sleep after each failed one, so it sleeps about 10 s in
     * all before the test fails.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Waits until the tag has logged a message holding the text, then a little longer for what the
     * logging thread hands to the main thread next, and runs it.
     */
    public static void untilLogged(final String tag, final String text) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                    if (item.msg.contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        });
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
