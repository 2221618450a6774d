/*
 * Answers the page's init call by wrapping the three start values fixed at construction in a
 * code/msg/data envelope and handing it to the bridge's answer callback.
 */
package com.tencent.klevin.ads.widget.interactive.js.handler;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.jsbridge.handler.JsEventHandler;
import com.tencent.klevin.base.jsbridge.message.JsMessage;
import com.tencent.klevin.base.jsbridge.message.callback.JsCallback;
import com.tencent.klevin.base.log.ARMLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the page's klevin_init with what it starts from:
 * {@code {"code":"0","msg":"ok","data":{"mute":"1","skip":"0","orientation":"vertical"}}}.
 * mute "1" is muted; skip "0" lets the player skip; orientation is "vertical" or "horizontal".
 */
public class InteractiveInitHandler implements JsEventHandler {
    private static final String TAG = "KLEVINSDK_interactiveInit";

    /**
     * Kept as given and sent unchanged on every init call; handle() never reads the page's
     * payload.
     */
    private final String muteState;
    private final String skipFlag;
    private final String orientation;

    public InteractiveInitHandler(AdInfo adInfo, String muteState, String skipFlag, String orientation) {
        this.muteState = muteState;
        this.skipFlag = skipFlag;
        this.orientation = orientation;
    }

    @Override
    public void handle(JsMessage data, JsCallback callback) {
        try {
            JSONObject init = new JSONObject();
            // A null value leaves its key out of data, since org.json's put with a null value
            // removes the mapping.
            init.put("mute", muteState);
            init.put("skip", skipFlag);
            init.put("orientation", orientation);
            JSONObject answer = new JSONObject();
            answer.put("code", "0");
            answer.put("msg", "ok");
            answer.put("data", init);
            // The bridge sends this back only when the page's call carried a callbackId.
            callback.onResult(answer);
        } catch (JSONException e) {
            // On a JSON error the page gets no answer at all; the failure is only logged.
            onFailure(e.toString());
        }
    }

    @Override
    public void onFailure(String errorMsg) {
        ARMLog.e(TAG, "klevin_init failed: " + errorMsg);
    }
}
