/*
 * Background worker that, once bound, asks the remote ID service for this app's ID. It sends the
 * package name, a SHA1 digest from SignatureUtil.getSignatureDigest and a scope string from
 * StringPool, and stores the answer in PackageIdProvider.cachedId. It then unbinds and notifies
 * the lock so that PackageIdProvider.startThreadAndWait can stop waiting. Its outcome, 0 or a
 * failure code, is written into resultCode.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicReference;

public final class SignatureQueryThread
extends Thread {
    public final AtomicReference binderRef;
    public final AtomicReference resultCode;
    public final Context context;
    public final AtomicReference connectionRef;
    public final Object lock;

    public SignatureQueryThread(AtomicReference binderRef, AtomicReference resultCode, Context context, AtomicReference connectionRef, Object lock) {
        this.binderRef = binderRef;
        this.resultCode = resultCode;
        this.context = context;
        this.connectionRef = connectionRef;
        this.lock = lock;
    }

    @Override
    public void run() {
        IPackageIdService service = null;
        try {
            // -401 is recorded when the binder cannot be turned into the service interface.
            service = IPackageIdService.Stub.asInterface((IBinder) this.binderRef.get());
        } catch (Throwable throwable) {
            this.resultCode.set(-401);
        }
        if (service != null) {
            try {
                String packageName = this.context.getPackageName();
                String digest = SignatureUtil.getSignatureDigest(this.context, packageName, "SHA1");
                String scope = StringPool.get(StringPool.ID_SERVICE_SCOPE);
                // Any failure in computing the digest or in the remote call records -402 and
                // leaves cachedId unchanged.
                PackageIdProvider.cachedId = ((IPackageIdService.Stub.Proxy) service).getId(packageName, digest, scope);
                this.resultCode.set(0);
            }
            catch (Throwable throwable) {
                this.resultCode.set(-402);
            }
        }
        try {
            // When unbinding fails, -403 replaces any earlier code.
            this.context.unbindService((ServiceConnection) this.connectionRef.get());
        } catch (Throwable throwable) {
            this.resultCode.set(-403);
        }
        // Notifying under the monitor wakes the waiting caller before its one-second timeout.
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
