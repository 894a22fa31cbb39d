/*
 * Stand-in for the web view SDK's download listener (outside code, not in this project), called
 * from android.webkit's DownloadListener.
 */
package com.tencent.smtt.sdk;

public interface DownloadListener {
    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                         long contentLength);
}
