package com.tencent.klevin.base.f;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes calls for requests. Enqueued calls run on a small pool of HTTP worker threads.
 */
public class HttpClient {
    static final ExecutorService WORKERS = Executors.newFixedThreadPool(4);

    public static HttpCall newCall(HttpRequest request) {
        return new HttpCall(request);
    }
}
