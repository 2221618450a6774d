package com.tencent.klevin.base.webview;

/**
 * 下载监听接口
 */
public interface DownloadListener2 {

    /**
     * 下载触发回调接口
     *
     * @param url           Uniform Resource Identifier for download
     * @param userAgent     a string describing the user-agent that was used to initiate the download.
     * @param contentDisposition content-disposition http header
     * @param mimetype      the mimetype of the content reported by the server
     * @param contentLength the size of the content
     *                      to be downloaded
     */
    void onDownloadStart(String url, String userAgent,
                         String contentDisposition,
                         String mimetype,
                         long contentLength);
}
