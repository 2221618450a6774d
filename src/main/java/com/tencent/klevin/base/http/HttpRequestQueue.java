/*
 * Assigns the priority that HttpCall's queued task compares when the pool picks a waiting call.
 */
package com.tencent.klevin.base.http;

/**
 * Gives a request its place in the HTTP client's queue of waiting calls, whose workers take the
 * highest priority first. Requests that are not added here keep the default priority, 0.
 */
public class HttpRequestQueue {

    /**
     * Set it before the call is enqueued, since the priority queue places a task when it is
     * inserted.
     */
    public static void add(HttpRequest request, int priority) {
        request.priority = priority;
    }
}
