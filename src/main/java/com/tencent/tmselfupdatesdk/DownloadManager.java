package com.tencent.tmselfupdatesdk;

import android.os.Bundle;

import com.tencent.tmassistantbase.common.download.ITMAssistantDownloadClientListener;
import com.tencent.tmassistantbase.common.download.TMAssistantDownloadClient;
import com.tencent.tmassistantbase.util.ContextHolder;
import com.tencent.tmdownloader.TMAssistantDownloadManager;

/**
 * The hot patch's downloads through the download service, on a client of their own.
 */
public class DownloadManager {
    private static DownloadManager instance;

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /** The client, with listener registered when it is not null. */
    public TMAssistantDownloadClient getDownloadClient(final ITMAssistantDownloadClientListener listener) {
        final TMAssistantDownloadClient client = TMAssistantDownloadManager.getInstance(ContextHolder.getInstance().getContext()).getDownloadSDKClient("selfUpdateSDK_client_hotpatch");
        if (client != null && listener != null) {
            client.registerDownloadTaskListener(listener);
        }
        return client;
    }

    /** The download's start result: 4 when the file was already downloaded, -1 without a client. */
    public int startDownload(final String url, final String fileName, final ITMAssistantDownloadClientListener listener) {
        final TMAssistantDownloadClient client = this.getDownloadClient(listener);
        if (client == null) {
            return -1;
        }
        return client.startDownloadTask(url, 2, "application/octet-stream", fileName, null, new Bundle());
    }
}
