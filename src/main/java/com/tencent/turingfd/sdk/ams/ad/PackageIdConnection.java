/*
 * Connection for PackageIdProvider.bindComponent: the time from the bind call becomes
 * PackageIdProvider.firstCostMillis.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicReference;

public class PackageIdConnection extends BinderConnection {

    public PackageIdConnection(long startTime, AtomicReference<IBinder> binderRef, AtomicReference<ServiceConnection> connectionRef, Object lock) {
        // The superclass constructor stores this object in connectionRef, so the query thread can
        // unbind it as soon as it exists.
        super(startTime, binderRef, connectionRef, lock);
    }

    @Override
    protected void recordFirstCost(long millis) {
        // A static field shared by every connection, so each successful bind overwrites the
        // previous timing.
        PackageIdProvider.firstCostMillis = millis;
    }
}
