/*
 * The states a task passes through, as listeners hear them.
 */
package com.tencent.klevin.download;

public enum DownloadStatus {
    CREATE, START, PROGRESS, PAUSE, COMPLETE, FAILED, DELETE, INSTALLED
}
