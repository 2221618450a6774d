/*
 * Pairs a code with a message for a failed download; DownloadManager builds one for each failure.
 */
package com.tencent.klevin.download;

/**
 * Why a task FAILED: the HTTP status, or -1 for a transfer or file error.
 */
public class DownloadError {
    public final int errorCode;
    public final String errorMessage;

    DownloadError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // For example, a 404 gives DownloadError{404, HTTP 404 …}, followed by the server's reason
        // phrase.
        return "DownloadError{" + errorCode + ", " + errorMessage + "}";
    }
}
