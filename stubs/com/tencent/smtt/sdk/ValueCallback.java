// Stand-in for the browser core's value callback: the library hands it on where Android's
// ValueCallback is expected, so it is one.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
