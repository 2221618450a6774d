/*
 * Builds one JSON record from the event's fields plus the app id, SDK version and current time,
 * then POSTs it asynchronously to the server url with /report appended. The caller gets nothing
 * back and nothing is retried. The HTTP callback only logs a refusal or failure, together with the
 * whole record.
 */
package com.tencent.klevin.base.report;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.base.http.HttpCall;
import com.tencent.klevin.base.http.HttpCallback;
import com.tencent.klevin.base.http.HttpClient;
import com.tencent.klevin.base.http.HttpRequest;
import com.tencent.klevin.base.http.HttpResponse;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the library's event records to the ad server's /report as JSON. A record that cannot be
 * sent is logged and dropped.
 */
public class EventReporter {
    private static final String TAG = "KLEVINSDK_report";

    public static void report(String adType, String requestId, String event, int errCode, String errMsg,
                              String ext, int kind, String url, String status,
                              Sspservice.Position position, int cost) {
        // If there is no server url, there is nowhere to send to, so the event is dropped without
        // a log line.
        String serverUrl = KlevinSdk.getInstance().getServerUrl();
        if (serverUrl == null) {
            return;
        }
        final JSONObject record = new JSONObject();
        try {
            // put returns the same JSONObject, so the calls chain. A null string value leaves its
            // key out of the record, because JSONObject.put removes the name when the value is
            // null.
            record.put("app_id", KlevinSdk.getInstance().getAppId())
                    .put("sdk_version", KlevinManager.getVersion())
                    .put("ad_type", adType).put("request_id", requestId).put("event", event)
                    .put("err_code", errCode).put("err_msg", errMsg).put("ext", ext).put("kind", kind)
                    .put("url", url).put("status", status).put("cost", cost)
                    .put("time", System.currentTimeMillis());
            // pos_id and ad_count are added only when the caller passed a position.
            if (position != null) {
                record.put("pos_id", position.posId).put("ad_count", position.adCount);
            }
        } catch (JSONException e) {
            ARMLog.e(TAG, "report " + event + ": " + e.getMessage());
            return;
        }
        // The body is the record's JSON encoded as UTF-8, sent with content type application/json.
        HttpRequest request = new HttpRequest.Builder().url(serverUrl + "/report")
                .post("application/json", record.toString().getBytes(Charset.forName("UTF-8"))).build();
        // enqueue returns at once and the callback runs later, which is why record is final and
        // captured by it.
        HttpClient.newCall(request).enqueue(new HttpCallback() {
            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                // A response the client reports as unsuccessful is logged with its status code and
                // the full record, then forgotten.
                if (!response.isSuccessful()) {
                    ARMLog.e(TAG, "report refused: " + response.code() + " " + record);
                }
            }

            @Override
            public void onFailure(HttpCall call, IOException e) {
                // A transport failure is logged the same way and the record is dropped.
                ARMLog.e(TAG, "report failed: " + e + " " + record);
            }
        });
    }
}
