package com.tencent.klevin.download;

/**
 * Hears every task's status changes, on the download's worker thread.
 */
public interface DownloadListener2 {
    void onDownloadStatusChanged(DownloadStatus status, DownloadTask task);
}
