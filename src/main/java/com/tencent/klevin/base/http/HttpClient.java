/*
 * Creates calls and owns the four-thread pool that all enqueued calls share.
 */
package com.tencent.klevin.base.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Makes calls for requests. Enqueued calls run on a small pool of HTTP worker threads, which
 * take waiting calls by their request's priority (see HttpRequestQueue), highest first.
 */
public class HttpClient {
    /**
     * The first four tasks each get a thread at once; only later ones wait in the unbounded
     * priority queue, so priority decides the order only while four calls are running.
     */
    static final ExecutorService WORKERS = new ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>());

    public static HttpCall newCall(HttpRequest request) {
        return new HttpCall(request);
    }
}
