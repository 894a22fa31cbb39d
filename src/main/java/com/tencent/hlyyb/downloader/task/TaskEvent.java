/*
 * The lifecycle events a task reports to its listeners.
 */
package com.tencent.hlyyb.downloader.task;

public enum TaskEvent {
    DETECTED,
    PENDING,
    STARTED,
    RECEIVED,
    PAUSED,
    FAILED,
    COMPLETED
}
