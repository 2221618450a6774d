/*
 * Holds what HttpCall sends; the Builder defaults to GET and requires a URL, and only priority can
 * change after building.
 */
package com.tencent.klevin.base.http;

/**
 * One HTTP request: a GET, or a POST with a body.
 */
public class HttpRequest {
    final String url;
    final String method;
    final String contentType;
    final byte[] body;
    /**
     * Zero unless HttpRequestQueue.add sets it; HttpCall's queued task reads it when ordering.
     */
    int priority;

    /**
     * Fields are copied at build, so later builder calls do not change this request, though the
     * body array itself is shared.
     */
    private HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.contentType = builder.contentType;
        this.body = builder.body;
    }

    public static class Builder {
        private String url;
        private String method = "GET";
        private String contentType;
        private byte[] body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Clears the body so a GET never sends one left by an earlier post().
         */
        public Builder get() {
            this.method = "GET";
            this.body = null;
            return this;
        }

        public Builder post(String contentType, byte[] body) {
            this.method = "POST";
            this.contentType = contentType;
            this.body = body;
            return this;
        }

        /**
         * The URL is the only required field; a missing one throws here.
         */
        public HttpRequest build() {
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new HttpRequest(this);
        }
    }
}
