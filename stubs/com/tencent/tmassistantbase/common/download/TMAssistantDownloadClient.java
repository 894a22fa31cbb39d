/*
 * Stand-in for the app-store download service's client (outside code). It downloads a URL itself
 * over HTTP, on a background thread, into the app's files (files/tmassistant/<name>: the file name
 * given, else the URL's last path segment) and tells its listeners each state: 2 downloading,
 * 4 finished (the file is then at the task's mSavePath), 5 failed with the HTTP status or -1. A
 * file already saved under that name is a finished download: startDownloadTask answers 4 at once
 * and tells no listener; else it answers 0 and starts.
 */
package com.tencent.tmassistantbase.common.download;

import android.net.Uri;
import android.os.Bundle;

import com.tencent.tmassistantbase.aidl.TMAssistantDownloadTaskInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TMAssistantDownloadClient {
    private final File dir;
    private final List<ITMAssistantDownloadClientListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, TMAssistantDownloadTaskInfo> tasks = new ConcurrentHashMap<>();

    public TMAssistantDownloadClient(File dir) {
        this.dir = dir;
    }

    public void registerDownloadTaskListener(ITMAssistantDownloadClientListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** priority and extra are not used here. */
    public int startDownloadTask(final String url, int priority, String contentType, String fileName, String extra, Bundle params) {
        final TMAssistantDownloadTaskInfo task = new TMAssistantDownloadTaskInfo();
        task.mSavePath = new File(dir, fileName != null ? fileName : Uri.parse(url).getLastPathSegment()).getPath();
        tasks.put(url, task);
        if (new File(task.mSavePath).exists()) {
            return 4;
        }
        new Thread(() -> download(url, task)).start();
        return 0;
    }

    public TMAssistantDownloadTaskInfo getDownloadTaskState(String url) {
        return tasks.get(url);
    }

    private void download(String url, TMAssistantDownloadTaskInfo task) {
        tell(url, 2, 0, "");
        File part = new File(task.mSavePath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            if (status != 200) {
                tell(url, 5, status, "HTTP " + status);
                return;
            }
            dir.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                in.transferTo(out);
            }
            if (!part.renameTo(new File(task.mSavePath))) {
                throw new IOException("can't save " + task.mSavePath);
            }
            tell(url, 4, 0, "");
        } catch (IOException e) {
            part.delete();
            tell(url, 5, -1, e.toString());
        }
    }

    private void tell(String url, int state, int errorCode, String errorMsg) {
        for (ITMAssistantDownloadClientListener listener : listeners) {
            listener.OnDownloadSDKTaskStateChanged(this, url, state, errorCode, errorMsg);
        }
    }
}
