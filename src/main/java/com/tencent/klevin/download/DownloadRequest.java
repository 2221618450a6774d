/*
 * Collects download options through a chained Builder and passes the builder itself to
 * DownloadManager.addTask. addTask reads the package-private fields and copies them onto a new
 * DownloadTask. build() makes no copy, so setters called after build() still change the request
 * until addTask reads it.
 */
package com.tencent.klevin.download;

import java.util.List;
import java.util.Map;

/**
 * What to download and how; DownloadManager.addTask makes a task of it.
 */
public class DownloadRequest {
    final Builder values;

    private DownloadRequest(Builder values) {
        this.values = values;
    }

    public static class Builder {
        /**
         * Fixed at construction; its hash becomes the task's key in DownloadManager.
         */
        final String url;
        /**
         * Null means the name is taken from the url.
         */
        String fileName;
        /**
         * Null means the SDK's download directory.
         */
        String savePath;
        /**
         * Lets DownloadManager.getDownloadTask find the task by package.
         */
        String packageName;
        /**
         * DownloadNotification takes its title from the appName entry.
         */
        Map<String, String> extras;
        /**
         * Copied onto the task as is.
         */
        List<String> trackUrls;
        /**
         * All three flags default to false.
         */
        boolean resumable;
        boolean showNotification;
        boolean webp;
        /**
         * An APK is handed to the installer when its notified download completes.
         */
        MaterialType materialType = MaterialType.NORMAL;
        DownloadPriority priority = DownloadPriority.NORMAL;

        public Builder(String url) {
            this.url = url;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        /**
         * The folder the file is saved in.
         */
        public Builder setSavePath(String savePath) {
            this.savePath = savePath;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        public Builder setTrackUrls(List<String> trackUrls) {
            this.trackUrls = trackUrls;
            return this;
        }

        /**
         * A resumable task continues a partial file with a range request.
         */
        public Builder setResumable(boolean resumable) {
            this.resumable = resumable;
            return this;
        }

        /**
         * Kept on the task for the download notification.
         */
        public Builder setShowNotification(boolean showNotification) {
            this.showNotification = showNotification;
            return this;
        }

        public Builder setMaterialType(MaterialType materialType) {
            this.materialType = materialType;
            return this;
        }

        public Builder setPriority(DownloadPriority priority) {
            this.priority = priority;
            return this;
        }

        /**
         * Tells the server that a WebP version of an image is welcome.
         */
        public Builder enableWebpDownload() {
            this.webp = true;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
