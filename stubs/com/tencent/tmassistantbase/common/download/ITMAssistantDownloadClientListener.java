/*
 * Stand-in for the download service's client listener (outside code): each state of a download
 * (2 downloading, 4 finished, 5 failed; see TMAssistantDownloadClient).
 */
package com.tencent.tmassistantbase.common.download;

public interface ITMAssistantDownloadClientListener {
    void OnDownloadSDKTaskStateChanged(TMAssistantDownloadClient client, String url, int state, int errorCode, String errorMsg);
}
