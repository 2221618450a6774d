/*
 * Registers itself on the web view and routes every message on the main thread. Incoming text is
 * parsed: a responseId settles a waiting library call from pendingCalls, and otherwise the named
 * handler runs with an answer callback bound to the page's callbackId. Outgoing messages, whether
 * events, calls or answers, each become one script evaluated on the page. Handlers must be
 * registered before the page calls them, or the page is answered with the no-handler error.
 */
package com.tencent.klevin.base.jsbridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tencent.klevin.base.jsbridge.handler.JsEventHandler;
import com.tencent.klevin.base.jsbridge.message.JsMessage;
import com.tencent.klevin.base.jsbridge.message.callback.JsCallback;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.WebViewProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two-way message bridge between the library and a page, in plain JSON.
 * <p>
 * Page to library: the page calls {@code KlevinJsBridge.postMessage(json)} with either
 * <ul>
 * <li>a call: {@code {"handler":"klevin_init","payload":{...},"callbackId":"c1"}}; callbackId is
 * optional, and without it no answer is sent;</li>
 * <li>the answer to a library call: {@code {"responseId":"native_1","payload":{...}}}.</li>
 * </ul>
 * Library to page: the library evaluates {@code window.klevinBridge.receive(message)} on the page,
 * with message either
 * <ul>
 * <li>an event: {@code {"event":"klevin_pause"}};</li>
 * <li>a call: {@code {"handler":"klevin_mute","payload":null,"callbackId":"native_1"}}, which the
 * page answers as above;</li>
 * <li>the answer to a page call: {@code {"responseId":"c1","payload":{...}}}. A call to a handler
 * that is not registered is answered {@code {"code":"-1","msg":"no handler: NAME"}}.</li>
 * </ul>
 * Handlers and callbacks run on the main thread.
 */
public class JsBridge {
    private static final String TAG = "KLEVINSDK_jsBridge";
    /** the name the page calls the bridge by */
    public static final String JS_INTERFACE_NAME = "KlevinJsBridge";

    private final WebViewProvider webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by handler name; registering a name again replaces the earlier handler.
     */
    private final Map<String, JsEventHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Holds the callback for each library call until the page answers; the answer removes it, so a
     * second answer under the same id is only logged.
     */
    private final Map<String, JsCallback> pendingCalls = new ConcurrentHashMap<>();
    /**
     * Guarded by this, since callHandler may run on any thread.
     */
    private int callCount;

    /**
     * Adds the bridge to the web view; the page sees it once it loads after this.
     */
    public JsBridge(WebViewProvider webView) {
        // Kept for send(), which evaluates every outgoing script on it.
        this.webView = webView;
        ((WebView) webView.getView()).addJavascriptInterface(this, JS_INTERFACE_NAME);
    }

    public void registerHandler(String name, JsEventHandler handler) {
        handlers.put(name, handler);
    }

    /**
     * Tells the page an event that needs no answer.
     */
    public void sendEvent(String event) {
        JSONObject message = new JSONObject();
        try {
            message.put("event", event);
        } catch (JSONException e) {
            // a String key and value always fit
        }
        send(message);
    }

    /**
     * Calls the page's handler; the page's answer reaches the callback.
     *
     * @param data the payload, null for none
     */
    public void callHandler(String name, Object data, JsCallback callback) {
        String callbackId;
        synchronized (this) {
            // Ids run native_1, native_2 and so on, unique per bridge.
            callbackId = "native_" + (++callCount);
        }
        JSONObject message = new JSONObject();
        try {
            message.put("handler", name);
            // null becomes JSON null so the payload key is still present; org.json's put with a
            // null value would drop it.
            message.put("payload", data == null ? JSONObject.NULL : data);
            message.put("callbackId", callbackId);
        } catch (JSONException e) {
            ARMLog.e(TAG, "callHandler " + name + ": " + e.getMessage());
            return;
        }
        // Without a callback the page still gets a callbackId, and its answer is logged as
        // unclaimed.
        if (callback != null) {
            // Stored before sending so the answer always finds it.
            pendingCalls.put(callbackId, callback);
        }
        send(message);
    }

    /**
     * Called by the page (on the web view's own thread) with one JSON message.
     */
    @JavascriptInterface
    public void postMessage(final String json) {
        // Interface methods run on a web view thread, so parsing and dispatch move to the main
        // thread.
        onMainThread(new Runnable() {
            @Override
            public void run() {
                receive(json);
            }
        });
    }

    private void receive(String json) {
        final JSONObject message;
        try {
            message = new JSONObject(json);
        } catch (JSONException e) {
            ARMLog.e(TAG, "not a bridge message: " + json);
            // Text that is not JSON is dropped without any answer, even if it carried a
            // callbackId.
            return;
        }
        Object payload = message.opt("payload");
        // A missing payload becomes JSON null, so handlers and callbacks never get a Java null.
        if (payload == null) {
            payload = JSONObject.NULL;
        }
        // A message with a responseId is treated as an answer even if it also names a handler.
        if (message.has("responseId")) {
            JsCallback callback = pendingCalls.remove(message.optString("responseId"));
            if (callback != null) {
                callback.onResult(payload);
            } else {
                ARMLog.w(TAG, "no call waits for answer " + message.optString("responseId"));
            }
            return;
        }
        // A missing handler name gives "", which finds no handler and draws the no-handler error.
        String name = message.optString("handler");
        final String callbackId = message.optString("callbackId", null);
        JsCallback answer = new JsCallback() {
            @Override
            public void onResult(Object data) {
                // Without a callbackId the page asked for no answer, so any result is dropped.
                if (callbackId == null) {
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("responseId", callbackId);
                    response.put("payload", data == null ? JSONObject.NULL : data);
                } catch (JSONException e) {
                    ARMLog.e(TAG, "answer " + callbackId + ": " + e.getMessage());
                    return;
                }
                send(response);
            }
        };
        JsEventHandler handler = handlers.get(name);
        if (handler == null) {
            ARMLog.w(TAG, "no handler: " + name);
            JSONObject error = new JSONObject();
            try {
                error.put("code", "-1");
                error.put("msg", "no handler: " + name);
            } catch (JSONException e) {
                // String keys and values always fit
            }
            // Reaches the page only if it sent a callbackId.
            answer.onResult(error);
            return;
        }
        try {
            handler.handle(new JsMessage(payload), answer);
        } catch (Exception e) {
            // A throwing handler is logged and told through onFailure; the page gets no answer
            // unless the handler sent one before throwing.
            ARMLog.e(TAG, name + " failed", e);
            handler.onFailure(String.valueOf(e));
        }
    }

    private void send(JSONObject message) {
        // The message's JSON text is spliced in as an object literal; the guard makes the script
        // do nothing when the page has not yet defined window.klevinBridge, so such a message is
        // lost.
        final String script = "window.klevinBridge&&window.klevinBridge.receive(" + message + ")";
        onMainThread(new Runnable() {
            @Override
            public void run() {
                // The web view is driven only from the main thread.
                webView.evaluateJavascript(script);
            }
        });
    }

    private void onMainThread(Runnable task) {
        // On the main thread the task runs at once, so a handler's reply is handed to the web view
        // before receive() returns; from any other thread it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}
