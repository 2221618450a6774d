/*
 * Receives the outcome of a call made with enqueue().
 */
package com.tencent.klevin.base.http;

import java.io.IOException;

/**
 * The result of an enqueued call, given on an HTTP worker thread. Any answer from the server,
 * an error status included, is a response; only a transport failure is a failure.
 */
public interface HttpCallback {
    void onResponse(HttpCall call, HttpResponse response);

    /**
     * e is the IOException thrown while connecting, sending or reading.
     */
    void onFailure(HttpCall call, IOException e);
}
