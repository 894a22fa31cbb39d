/*
 * Receives a task's lifecycle events on the main thread.
 */
package com.tencent.hlyyb.downloader;

public interface DownloaderTaskListener {
    /**
     * Each method receives the task it is about. MainThreadDispatcher maps each of its seven
     * TaskEvent values to one of these methods.
     */
    void onTaskDetectedMainloop(DownloaderTask task);

    void onTaskPendingMainloop(DownloaderTask task);

    void onTaskStartedMainloop(DownloaderTask task);

    void onTaskReceivedMainloop(DownloaderTask task);

    void onTaskPausedMainloop(DownloaderTask task);

    void onTaskFailedMainloop(DownloaderTask task);

    void onTaskCompletedMainloop(DownloaderTask task);
}
