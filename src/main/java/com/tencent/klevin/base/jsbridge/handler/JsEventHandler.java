package com.tencent.klevin.base.jsbridge.handler;

import com.tencent.klevin.base.jsbridge.message.JsMessage;
import com.tencent.klevin.base.jsbridge.message.callback.JsCallback;

/**
 * Handles one message name the page calls (see JsBridge). Runs on the main thread.
 */
public interface JsEventHandler {

    /**
     * @param callback answers the page's call; the page hears nothing unless it is called
     */
    void handle(JsMessage data, JsCallback callback);

    /**
     * The message could not be handled: handle threw, with this error.
     */
    void onFailure(String errorMsg);
}
