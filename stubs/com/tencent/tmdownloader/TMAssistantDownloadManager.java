/*
 * Stand-in for the app-store download service's entry point (outside code): one download client
 * per client key, saving into the app's files/tmassistant (see TMAssistantDownloadClient).
 */
package com.tencent.tmdownloader;

import android.content.Context;

import com.tencent.tmassistantbase.common.download.TMAssistantDownloadClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TMAssistantDownloadManager {
    private static TMAssistantDownloadManager instance;
    private final Context context;
    private final Map<String, TMAssistantDownloadClient> clients = new HashMap<>();

    private TMAssistantDownloadManager(Context context) {
        this.context = context;
    }

    public static synchronized TMAssistantDownloadManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TMAssistantDownloadManager(app);
        }
        return instance;
    }

    public synchronized TMAssistantDownloadClient getDownloadSDKClient(String clientKey) {
        TMAssistantDownloadClient client = clients.get(clientKey);
        if (client == null) {
            client = new TMAssistantDownloadClient(new File(context.getFilesDir(), "tmassistant"));
            clients.put(clientKey, client);
        }
        return client;
    }
}
