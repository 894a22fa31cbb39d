/*
 * Runs fetchFromServer on the SDK's handler thread for requestSynchronously. While the caller still
 * waits, the result goes into ret and the caller is woken; once its wait has ended (expired), the
 * result goes into the manager's memory cache instead.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

public class FetchTask implements Runnable {
    private final TuringIdManager manager;
    private final Context context;
    private final boolean tryForce;
    private final AtomicReference<DidResult> ret;
    private final AtomicReference<Boolean> expired;
    private final Object syncObj;

    public FetchTask(TuringIdManager manager, Context context, boolean tryForce, AtomicReference<DidResult> ret,
                     AtomicReference<Boolean> expired, Object syncObj) {
        this.manager = manager;
        this.context = context;
        this.tryForce = tryForce;
        this.ret = ret;
        this.expired = expired;
        this.syncObj = syncObj;
    }

    @Override
    public void run() {
        DidResult result = TuringIdManager.fetchFromServer(manager, context, tryForce);
        boolean late;
        synchronized (syncObj) {
            late = expired.get();
            if (!late) {
                ret.set(result);
                syncObj.notifyAll();
            }
        }
        // Outside syncObj: the caller holds the manager's lock until it has stored its timeout.
        if (late) {
            synchronized (manager) {
                TuringIdManager.setCachedResult(manager, result);
            }
        }
    }
}
