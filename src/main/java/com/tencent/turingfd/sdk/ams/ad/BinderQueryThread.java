/*
 * Background worker that takes a service binder already obtained by the caller, asks the remote
 * service for an ID string through a raw Binder transaction, and stores the answer in
 * AdIdProvider.cachedId. It then unbinds and wakes the thread waiting on the shared lock. Failures
 * are written as negative codes into the shared resultCode reference instead of being thrown, and
 * AdIdProvider.startThreadAndWait reads that code after it is notified or after its timeout runs
 * out.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.atomic.AtomicReference;

public final class BinderQueryThread extends Thread {
    public final AtomicReference binderRef;
    public final AtomicReference resultCode;
    public final Context context;
    public final AtomicReference connectionRef;
    public final Object lock;

    public BinderQueryThread(AtomicReference binderRef, AtomicReference resultCode, Context context, AtomicReference connectionRef, Object lock) {
        this.binderRef = binderRef;
        this.resultCode = resultCode;
        this.context = context;
        this.connectionRef = connectionRef;
        this.lock = lock;
    }

    @Override
    public void run() {
        IAdIdService service = null;
        try {
            // binderRef is filled by the service connection. If the binder cannot be turned into
            // the service interface, -101 is recorded and the query is skipped.
            service = IAdIdService.Stub.asInterface((IBinder) this.binderRef.get());
        } catch (Throwable throwable) {
            this.resultCode.set(-101);
        }
        if (service != null) {
            try {
                // The cast expects asInterface to have returned its proxy type; any failure in the
                // cast or the transaction records -102.
                IAdIdService.Stub.Proxy proxy = (IAdIdService.Stub.Proxy) service;
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String id;
                try {
                    // Transaction 1 returns the ID as a string
                    parcel.writeInterfaceToken(IAdIdService.Stub.DESCRIPTOR);
                    proxy.mRemote.transact(1, parcel, reply, 0);
                    // readException rethrows any exception the remote side wrote into the reply
                    // before the string is read.
                    reply.readException();
                    id = reply.readString();
                } finally {
                    // Both parcels go back to the pool even when the transaction throws.
                    reply.recycle();
                    parcel.recycle();
                }
                AdIdProvider.cachedId = id;
                this.resultCode.set(0);
            } catch (Throwable throwable) {
                this.resultCode.set(-102);
            }
        }
        try {
            // Unbinding runs whether or not the query succeeded, and a failure here overwrites any
            // earlier code with -103.
            this.context.unbindService((ServiceConnection) this.connectionRef.get());
        } catch (Throwable throwable) {
            this.resultCode.set(-103);
        }
        // notifyAll must be called while holding the lock's monitor; it releases the caller in
        // startThreadAndWait before its one-second timeout.
        synchronized (this.lock) {
            try {
                this.lock.notifyAll();
            } catch (Throwable throwable) {
                // empty catch block
            }
            return;
        }
    }
}
