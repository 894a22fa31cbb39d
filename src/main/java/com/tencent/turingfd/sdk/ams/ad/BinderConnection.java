/*
 * The connection both ID providers bind with: it hands itself on through connectionRef so the
 * query thread can unbind it, and on connection it stores the binder, records the time from the
 * bind call through recordFirstCost and wakes the waiting caller.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicReference;

public abstract class BinderConnection implements ServiceConnection {
    public final long startTime;
    public final AtomicReference<IBinder> binderRef;
    public final Object lock;

    protected BinderConnection(long startTime, AtomicReference<IBinder> binderRef, AtomicReference<ServiceConnection> connectionRef, Object lock) {
        this.startTime = startTime;
        this.binderRef = binderRef;
        this.lock = lock;
        connectionRef.set(this);
    }

    protected abstract void recordFirstCost(long millis);

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        recordFirstCost(System.currentTimeMillis() - startTime);
        binderRef.set(iBinder);
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }
}
