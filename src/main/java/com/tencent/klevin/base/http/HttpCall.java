/*
 * Runs one request either on the caller's thread with execute() or on HttpClient's worker pool
 * with enqueue(). Both paths go through execute(), which writes the body if there is one, reads
 * the whole reply into memory and always disconnects. A queued task compares by its request's
 * priority, so the pool's priority queue hands out higher priorities first.
 */
package com.tencent.klevin.base.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One exchange over HttpURLConnection.
 */
public class HttpCall {
    /**
     * Applied both to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 10000;
    private final HttpRequest request;

    HttpCall(HttpRequest request) {
        this.request = request;
    }

    public HttpResponse execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(request.method);
            // A null body means no output is opened, as for a GET.
            if (request.body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.contentType);
                OutputStream out = connection.getOutputStream();
                out.write(request.body);
                out.close();
            }
            // Sends the request and waits for the status; an error status does not throw.
            int code = connection.getResponseCode();
            // For 400 and above the body comes from the error stream, which may be null and then
            // leaves the body empty.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            return new HttpResponse(code, connection.getResponseMessage(), body.toByteArray());
        } finally {
            // Disconnected in finally, so a failed read also releases the connection.
            connection.disconnect();
        }
    }

    /**
     * Returns at once; the callback runs on a worker thread.
     */
    public void enqueue(final HttpCallback callback) {
        HttpClient.WORKERS.execute(new Queued() {
            @Override
            public void run() {
                HttpResponse response;
                try {
                    response = execute();
                } catch (IOException e) {
                    callback.onFailure(HttpCall.this, e);
                    return;
                }
                // Reached only when execute() returned, whatever the status code.
                callback.onResponse(HttpCall.this, response);
            }
        });
    }

    /**
     * A waiting call, ordered by its request's priority, highest first.
     */
    private abstract class Queued implements Runnable, Comparable<Queued> {
        @Override
        public int compareTo(Queued other) {
            // The arguments are reversed so the higher priority sorts first: this 5 against other
            // 1 gives compare(1, 5) = -1, so this call is taken first.
            return Integer.compare(other.priority(), priority());
        }

        private int priority() {
            return request.priority;
        }
    }
}
