package com.tencent.klevin.base.jsbridge.message.callback;

/**
 * The answer to a call across the bridge, in either direction. Runs on the main thread.
 */
public interface JsCallback {

    /**
     * @param data the answer's payload; toString() gives its JSON
     */
    void onResult(Object data);
}
