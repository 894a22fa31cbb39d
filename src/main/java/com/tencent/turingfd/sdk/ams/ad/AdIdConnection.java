/*
 * Connection for AdIdProvider.bindAndWait: the time from the bind call becomes AdIdProvider.firstCostMillis.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicReference;

public class AdIdConnection extends BinderConnection {

    public AdIdConnection(long startTime, AtomicReference<IBinder> binderRef, AtomicReference<ServiceConnection> connectionRef, Object lock) {
        // The superclass constructor puts this object into connectionRef, so creating the
        // connection already makes it the one to unbind.
        super(startTime, binderRef, connectionRef, lock);
    }

    @Override
    protected void recordFirstCost(long millis) {
        // A static field, so the bind time of the latest connection overwrites any earlier one.
        AdIdProvider.firstCostMillis = millis;
    }
}
