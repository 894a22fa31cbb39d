/*
 * Delivers one task lifecycle event. run() first notifies the process-wide MainThreadDispatcher,
 * then every listener registered on the task handle, passing the handle's task to the callback
 * that matches the event. Each instance is bound to one handle and one event when it is built, so
 * a new Runnable is made per event and can be handed to whatever thread or queue should run the
 * callbacks.
 */
package com.tencent.hlyyb.downloader.task;

import com.tencent.hlyyb.downloader.DownloaderTaskListener;
import com.tencent.hlyyb.downloader.callback.MainThreadDispatcher;

/**
 * A pairing of a handle and an event. Calling run() twice delivers the same event twice.
 */
final class TaskEventDispatcher implements Runnable {
    private TaskEvent event;
    private TaskHandle taskHandle;

    TaskEventDispatcher(TaskHandle taskHandle, TaskEvent event) {
        this.taskHandle = taskHandle;
        this.event = event;
    }

    @Override
    public final void run() {
        // An event without a case falls to default and notifies nobody, not even
        // MainThreadDispatcher.
        switch (this.event) {
            case DETECTED:
                MainThreadDispatcher.getInstance().onTaskDetectedMainloop(this.taskHandle.task);
                // Locks the listeners object itself because it is used as a Vector, whose methods
                // synchronize on that same monitor. This keeps other threads from adding or
                // removing listeners mid-iteration, which would make the fail-fast iterator throw.
                // Those threads block until every callback has returned.
                synchronized(this.taskHandle.listeners){

                    for (DownloaderTaskListener listener : this.taskHandle.listeners) {
                        // Null entries are allowed in the list and are skipped.
                        if (listener != null) {
                            listener.onTaskDetectedMainloop(this.taskHandle.task);
                        }
                    }
                    // Returning inside the block releases the lock and stops execution from
                    // falling through into the next case.
                    return;
                }
            case PENDING:
                MainThreadDispatcher.getInstance().onTaskPendingMainloop(this.taskHandle.task);
                synchronized(this.taskHandle.listeners){

                    for (DownloaderTaskListener listener : this.taskHandle.listeners) {
                        if (listener != null) {
                            listener.onTaskPendingMainloop(this.taskHandle.task);
                        }
                    }
                    return;
                }
            case STARTED:
                // Every event follows the same order: the global dispatcher hears about it before
                // any per-task listener.
                MainThreadDispatcher.getInstance().onTaskStartedMainloop(this.taskHandle.task);
                synchronized(this.taskHandle.listeners){
                    for (DownloaderTaskListener listener : this.taskHandle.listeners) {
                        if (listener != null) {
                            listener.onTaskStartedMainloop(this.taskHandle.task);
                        }
                    }
                    return;
                }
            case RECEIVED:
                MainThreadDispatcher.getInstance().onTaskReceivedMainloop(this.taskHandle.task);
                synchronized(this.taskHandle.listeners){
                    for (DownloaderTaskListener listener : this.taskHandle.listeners) {
                        if (listener != null) {
                            listener.onTaskReceivedMainloop(this.taskHandle.task);
                        }
                    }
                    return;
                }
            case PAUSED:
                MainThreadDispatcher.getInstance().onTaskPausedMainloop(this.taskHandle.task);
                synchronized(this.taskHandle.listeners){
                    for (DownloaderTaskListener listener : this.taskHandle.listeners) {
                        if (listener != null) {
                            listener.onTaskPausedMainloop(this.taskHandle.task);
                        }
                    }
                    return;
                }
            case FAILED:
                MainThreadDispatcher.getInstance().onTaskFailedMainloop(this.taskHandle.task);
                synchronized(this.taskHandle.listeners){
                    for (DownloaderTaskListener listener : this.taskHandle.listeners) {
                        if (listener != null) {
                            listener.onTaskFailedMainloop(this.taskHandle.task);
                        }
                    }
                    return;
                }
            case COMPLETED:
                MainThreadDispatcher.getInstance().onTaskCompletedMainloop(this.taskHandle.task);
                synchronized(this.taskHandle.listeners){
                    for (DownloaderTaskListener listener : this.taskHandle.listeners) {
                        if (listener != null) {
                            listener.onTaskCompletedMainloop(this.taskHandle.task);
                        }
                    }
                    return;
                }
            default:
                return;
        }
    }
}
