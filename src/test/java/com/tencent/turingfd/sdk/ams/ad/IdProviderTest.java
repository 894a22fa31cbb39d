/*
 * Checks the two id providers and the threads that query a bound service. With nothing answering,
 * each provider's getId returns empty and getStatus starts with its failure code. Each query
 * thread stores its result code in a shared AtomicReference. The query helper starts one thread
 * and joins it, so the code is final when read.
 */
package com.tencent.turingfd.sdk.ams.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdProviderTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void providersEndInTheirFailureCodesWithTheServiceNamesHidden() {
        // cachedId is static, so it is emptied to keep values from other tests from answering.
        AdIdProvider.cachedId = "";
        PackageIdProvider.cachedId = "";
        AdIdProvider ad = new AdIdProvider();
        assertEquals("", ad.getId(context));
        assertTrue(ad.getStatus(context).startsWith("-106_"));
        PackageIdProvider pkg = new PackageIdProvider();
        assertEquals("", pkg.getId(context));
        assertTrue(pkg.getStatus(context).startsWith("-407_"));
        // After refresh, the package provider's status code moves from -407 to -406.
        pkg.refresh(context);
        assertTrue(pkg.getStatus(context).startsWith("-406_"));
    }

    @Test
    public void queryThreadsRecordTheirCodes() throws Exception {
        // Checks the interface token, writes no exception and replies with a string built from the
        // transaction code; the ad query's transaction 1 gives ad-1.
        Binder answering = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(IAdIdService.Stub.DESCRIPTOR);
                reply.writeNoException();
                reply.writeString("ad-" + code);
                return true;
            }
        };
        Binder failing = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Every transaction fails, and the ad query records -102.
                throw new RemoteException("down");
            }
        };
        assertEquals(0, query(true, answering));
        assertEquals("ad-1", AdIdProvider.cachedId);
        assertEquals(-102, query(true, failing));
        // The scope string is hidden, so the package query fails before it is sent.
        PackageIdProvider.cachedId = "";
        assertEquals(-402, query(false, answering));
        assertEquals("", PackageIdProvider.cachedId);
        // With unbindService throwing, an otherwise good ad query ends with -103.
        shadowOf(context).setUnbindServiceShouldThrowIllegalArgument(true);
        assertEquals(-103, query(true, answering));
    }

    private int query(boolean ad, IBinder binder) throws InterruptedException {
        AtomicReference<Integer> code = new AtomicReference<>(0);
        AtomicReference<ServiceConnection> connection = new AtomicReference<>();
        new AdIdConnection(0, new AtomicReference<IBinder>(), connection, new Object());
        // ad picks the binder query thread, otherwise the signature query thread; both get the
        // binder and write into code.
        Thread thread = ad ? new BinderQueryThread(new AtomicReference<>(binder), code, context, connection, new Object())
                : new SignatureQueryThread(new AtomicReference<>(binder), code, context, connection, new Object());
        thread.start();
        thread.join();
        return code.get();
    }
}
