/*
 * Transfers compare by declaration order, so HIGH must stay after NORMAL.
 */
package com.tencent.klevin.download;

/**
 * Queued downloads start in priority order, HIGH first.
 */
public enum DownloadPriority {
    NORMAL, HIGH
}
