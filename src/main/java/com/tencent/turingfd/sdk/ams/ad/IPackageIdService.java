/*
 * Binder interface of the package-ID service: getId answers the ID for a package, its signature
 * digest and a scope, through transaction 1.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPackageIdService extends IInterface {
    String getId(String packageName, String digest, String scope) throws RemoteException;

    abstract class Stub extends Binder implements IPackageIdService {
        public static final String DESCRIPTOR = "com.tencent.turingfd.sdk.ams.ad.IPackageIdService";

        /**
         * Null gives null. A binder in this process whose local interface matches DESCRIPTOR is
         * returned directly, and any other binder is wrapped in a Proxy that marshals each call.
         */
        public static IPackageIdService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPackageIdService) {
                return (IPackageIdService) local;
            }
            return new Proxy(obj);
        }

        public static class Proxy implements IPackageIdService {
            public IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String getId(String packageName, String digest, String scope) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The service checks this token against DESCRIPTOR, and the three strings must
                    // follow in the order the service reads them.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(digest);
                    data.writeString(scope);
                    // FIRST_CALL_TRANSACTION is transaction 1; flag 0 makes the call block until
                    // the reply is filled.
                    mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    // Rethrows any exception the service wrote into the reply before the result
                    // string is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
