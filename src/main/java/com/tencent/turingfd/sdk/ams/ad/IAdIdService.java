/*
 * Binder interface of the ad-ID service. BinderQueryThread runs its transaction 1 itself through
 * Stub.Proxy.mRemote, so the interface declares no method of its own.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IAdIdService extends IInterface {

    abstract class Stub extends Binder implements IAdIdService {
        public static final String DESCRIPTOR = "com.tencent.turingfd.sdk.ams.ad.IAdIdService";

        public static IAdIdService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAdIdService) {
                return (IAdIdService) local;
            }
            return new Proxy(obj);
        }

        public static class Proxy implements IAdIdService {
            public IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
