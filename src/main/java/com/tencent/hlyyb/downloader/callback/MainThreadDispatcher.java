/*
 * The process-wide receiver of every task's events. It hands each event on to the listeners
 * registered here, on the main thread: at once when it is called there, else posted to the main
 * looper.
 */
package com.tencent.hlyyb.downloader.callback;

import android.os.Handler;
import android.os.Looper;

import com.tencent.hlyyb.downloader.DownloaderTask;
import com.tencent.hlyyb.downloader.DownloaderTaskListener;
import com.tencent.hlyyb.downloader.task.TaskEvent;

import java.util.Vector;

public final class MainThreadDispatcher implements DownloaderTaskListener {
    /**
     * Created eagerly when the class loads, so every caller of getInstance shares this one
     * dispatcher and its listener list.
     */
    private static final MainThreadDispatcher instance = new MainThreadDispatcher();

    /**
     * Listeners that hear every task's events. Null entries are skipped.
     */
    public final Vector<DownloaderTaskListener> listeners = new Vector<>();

    private MainThreadDispatcher() {
    }

    public static MainThreadDispatcher getInstance() {
        return instance;
    }

    /**
     * Each override only tags the call with its TaskEvent; handOn and deliver then route it back
     * to the same method on every registered listener.
     */
    @Override
    public void onTaskDetectedMainloop(DownloaderTask task) {
        handOn(TaskEvent.DETECTED, task);
    }

    @Override
    public void onTaskPendingMainloop(DownloaderTask task) {
        handOn(TaskEvent.PENDING, task);
    }

    @Override
    public void onTaskStartedMainloop(DownloaderTask task) {
        handOn(TaskEvent.STARTED, task);
    }

    @Override
    public void onTaskReceivedMainloop(DownloaderTask task) {
        handOn(TaskEvent.RECEIVED, task);
    }

    @Override
    public void onTaskPausedMainloop(DownloaderTask task) {
        handOn(TaskEvent.PAUSED, task);
    }

    @Override
    public void onTaskFailedMainloop(DownloaderTask task) {
        handOn(TaskEvent.FAILED, task);
    }

    @Override
    public void onTaskCompletedMainloop(DownloaderTask task) {
        handOn(TaskEvent.COMPLETED, task);
    }

    /**
     * The event and task are captured in a Runnable, so the same delivery code serves both the
     * direct and the posted path.
     */
    private void handOn(final TaskEvent event, final DownloaderTask task) {
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                // Locking the Vector while iterating makes its synchronized add and remove calls
                // wait, so the list cannot change during one delivery pass.
                synchronized (listeners) {
                    for (DownloaderTaskListener listener : listeners) {
                        if (listener != null) {
                            deliver(listener, event, task);
                        }
                    }
                }
            }
        };

        // On the main thread the listeners run before handOn returns. From any other thread the
        // delivery is queued on the main looper and runs later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            new Handler(Looper.getMainLooper()).post(delivery);
        }
    }

    private static void deliver(DownloaderTaskListener listener, TaskEvent event, DownloaderTask task) {
        // The default branch is reached only by COMPLETED, because the other six TaskEvent values
        // each have their own case.
        switch (event) {
            case DETECTED:
                listener.onTaskDetectedMainloop(task);
                break;
            case PENDING:
                listener.onTaskPendingMainloop(task);
                break;
            case STARTED:
                listener.onTaskStartedMainloop(task);
                break;
            case RECEIVED:
                listener.onTaskReceivedMainloop(task);
                break;
            case PAUSED:
                listener.onTaskPausedMainloop(task);
                break;
            case FAILED:
                listener.onTaskFailedMainloop(task);
                break;
            default:
                listener.onTaskCompletedMainloop(task);
                break;
        }
    }
}
