/*
 * Stand-in for the assistant library's shared worker thread (outside code): one started
 * HandlerThread, started again if it has ended.
 */
package com.tencent.tmassistantbase.util;

import android.os.HandlerThread;

public class HandlerThreadManager {
    private static HandlerThread thread;

    public static synchronized HandlerThread getHandlerThread() {
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("tmassistant_worker");
            thread.start();
        }
        return thread;
    }
}
