/*
 * Runs the inflate and deflate tasks of a bsdiff patch on a few threads and counts them: every
 * task that ends, and every task the caller marks done without running it, adds one. The waits
 * return once the count reaches the expected number, or once the executor is shut down and idle.
 */
package com.tencent.yybsdk.apkpatch.worker;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor extends ThreadPoolExecutor {
    private int taskCount;
    private int doneCount;

    public TaskExecutor(int taskCount) {
        super(threads(), threads(), 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        this.taskCount = taskCount;
    }

    private static int threads() {
        return Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));
    }

    @Override
    protected void afterExecute(Runnable task, Throwable error) {
        super.afterExecute(task, error);
        markTaskDone();
    }

    @Override
    protected void terminated() {
        super.terminated();
        synchronized (this) {
            notifyAll();
        }
    }

    public synchronized void markTaskDone() {
        doneCount++;
        notifyAll();
    }

    /**
     * Expects count new tasks.
     */
    public synchronized void resetTaskCount(int count) {
        taskCount = count;
        doneCount = 0;
    }

    public synchronized void waitForAllTasks() throws InterruptedException {
        while (doneCount < taskCount && !isTerminated()) {
            wait();
        }
    }

    /**
     * False when the time ran out first.
     */
    public synchronized boolean waitForTasks(long timeout, TimeUnit unit) throws InterruptedException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (doneCount < taskCount && !isTerminated()) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return true;
    }

    /**
     * Takes no more tasks and waits until the running and queued ones ended.
     */
    public void join() throws InterruptedException {
        shutdown();
        awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }
}
