/*
 * Callback that DownloadManager calls with each new status and the task it belongs to.
 */
package com.tencent.klevin.download;

/**
 * Hears every task's status changes: CREATE, and DELETE for a task that was not running, on the
 * thread that asked for them; the others on the download's worker thread.
 */
public interface DownloadListener2 {
    void onDownloadStatusChanged(DownloadStatus status, DownloadTask task);
}
