/*
 * Holds the value a page sent with one bridge call, so that a JsEventHandler can read it as
 * payload.
 */
package com.tencent.klevin.base.jsbridge.message;

/**
 * A message from the page to a handler.
 */
public class JsMessage {
    /**
     * What the page sent with the call: a JSONObject, JSONArray, String, Number, Boolean, or
     * JSONObject.NULL when it sent none. toString() gives its JSON.
     */
    public final Object payload;

    public JsMessage(Object payload) {
        this.payload = payload;
    }
}
