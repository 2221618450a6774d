package com.tencent.klevin.base.http;

/**
 * Holds the status code, status message and full body of one exchange; isSuccessful is true only
 * for codes 200 to 299, so an error status arrives as a response that is not successful.
 */
public class HttpResponse {
    private final int code;
    private final String message;
    private final byte[] body;

    HttpResponse(int code, String message, byte[] body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public byte[] body() {
        return body;
    }
}
