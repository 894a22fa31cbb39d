/*
 * A task together with the listeners registered on it. TaskEventDispatcher delivers each event to
 * every non-null entry of listeners.
 */
package com.tencent.hlyyb.downloader.task;

import com.tencent.hlyyb.downloader.DownloaderTask;
import com.tencent.hlyyb.downloader.DownloaderTaskListener;

import java.util.Vector;

public final class TaskHandle {
    public final DownloaderTask task;
    public final Vector<DownloaderTaskListener> listeners = new Vector<>();

    public TaskHandle(DownloaderTask task) {
        this.task = task;
    }
}
