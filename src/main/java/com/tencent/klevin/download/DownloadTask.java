/*
 * Holds a request's fixed options, copied once from the builder. It also holds the status,
 * progress, size and error fields that a worker writes and other threads read. These fields are
 * volatile, so each write becomes visible to readers. No lock groups them, though, so a reader may
 * see progress from one moment and status from another.
 */
package com.tencent.klevin.download;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * One download and its state, as DownloadManager keeps it. id is StringUtils.hash(url); taskId
 * is a small number for the task's notification.
 */
public class DownloadTask {
    public final String id;
    /**
     * Kept when the url is added again, so the notification is replaced instead of piling up.
     */
    public final int taskId;
    public final String url;
    public final String fileName;
    public final String savePath;
    public final String packageName;
    /**
     * The builder's map and list are kept as they are, not copied.
     */
    public final Map<String, String> extras;
    public final List<String> trackUrls;
    public final boolean showNotification;
    public final MaterialType materialType;
    final DownloadPriority priority;
    final boolean resumable;
    final boolean webp;

    /**
     * Starts as CREATE; DownloadManager.notifyStatus writes it before each listener call.
     */
    public volatile DownloadStatus status = DownloadStatus.CREATE;
    /**
     * 0 to 100.
     */
    public volatile int progress;
    /**
     * Bytes, -1 while unknown.
     */
    public volatile long totalSize = -1;
    /**
     * Set when a transfer fails and cleared by resumeDownload.
     */
    public volatile DownloadError error;
    /**
     * PAUSE or DELETE while the worker is asked to stop.
     */
    volatile DownloadStatus stopRequest;

    DownloadTask(String id, int taskId, DownloadRequest.Builder request, String fileName, String savePath) {
        this.id = id;
        this.taskId = taskId;
        this.url = request.url;
        this.fileName = fileName;
        this.savePath = savePath;
        this.packageName = request.packageName;
        this.extras = request.extras;
        this.trackUrls = request.trackUrls;
        this.showNotification = request.showNotification;
        this.materialType = request.materialType;
        this.priority = request.priority;
        this.resumable = request.resumable;
        this.webp = request.webp;
    }

    public String getFilePath() {
        // savePath joined with fileName as an absolute path; this is what DownloadNotification
        // passes to the installer.
        return new File(savePath, fileName).getAbsolutePath();
    }

    public boolean isFileExists() {
        return new File(savePath, fileName).isFile();
    }

    /**
     * The file is on disk, whole.
     */
    public boolean isValid() {
        File file = new File(savePath, fileName);
        // An unknown size (-1) accepts any existing file. With totalSize 10000, a 4000-byte
        // partial file is not valid.
        return file.isFile() && (totalSize < 0 || file.length() == totalSize);
    }
}
