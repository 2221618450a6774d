/*
 * Callbacks NativeMediaView forwards: window attach and detach, window visibility, window focus
 * and every dispatched touch.
 */
package com.tencent.klevin.ads.nativ.view;

import android.view.MotionEvent;

public interface ViewStatusListener {

    void onAttach();

    void onDetach();

    void onVisibilityChanged(int visibility);

    void onWindowFocusChanged(boolean hasWindowFocus);

    void onTouch(MotionEvent ev);
}
