/*
 * Supplies an ID from an external service, named by a package and class from StringPool, and keeps
 * the ID and its timing diagnostics in static fields. getId first checks that the service's
 * package is installed with a version code of at least 1. Only then, and only when nothing is
 * cached, does fetchId bind the component, wait up to one second for the binder, and run
 * SignatureQueryThread with a further wait of up to one second. Status codes follow the
 * zero-or-negative scheme of AdIdProvider in the 400 range.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicReference;

public class PackageIdProvider
    implements IdProvider {
    public static String cachedId = "";
    public static long firstCostMillis = -1L;
    public static long elapsedMillis = -1L;
    /**
     * Holds -1 before any attempt and 0 after success; negative values mark the failing step.
     */
    public static int resultCode = -1;

    public static int bindComponent(Context context, AtomicReference<IBinder> binderRef, AtomicReference<ServiceConnection> connectionRef) {
        Object lock = new Object();
        long startTime = System.currentTimeMillis();
        // The connection receives the start time, both references and the lock that the wait below
        // uses.
        ServiceConnection serviceConnection = new PackageIdConnection(startTime, binderRef, connectionRef, lock);
        Intent intent = new Intent();
        String packageName = StringPool.get(StringPool.ID_SERVICE_PACKAGE);
        String className = StringPool.get(StringPool.ID_SERVICE_CLASS);
        // An explicit component intent, so only that package's service class can be bound.
        intent.setComponent(new ComponentName(packageName, className));
        // -400 is returned when the system refuses the binding.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            return -400;
        }
        // The wait is skipped when the binder has already arrived. The check holds the lock the
        // connection notifies under, so a binder arriving after it still ends the wait.
        synchronized (lock) {
            if (binderRef.get() == null) {
                try {
                    lock.wait(1000L);
                } catch (Throwable th) {
                    // empty catch block
                }
            }
        }

        if (binderRef.get() == null) {
            // -405 means the service was bound but no binder arrived within 1000 ms, and the
            // binding is released.
            context.unbindService(serviceConnection);
            return -405;
        }
        return 0;
    }

    public static int startThreadAndWait(Context context, AtomicReference<IBinder> binderRef, AtomicReference<ServiceConnection> connectionRef) {
        Object lock = new Object();
        // -404 stays when the thread has not answered within 1000 ms.
        AtomicReference<Integer> code = new AtomicReference<>(-404);
        long startTime = System.currentTimeMillis();
        // The thread writes its outcome into the shared result reference and notifies the lock
        // after unbinding. It starts under the lock, so its notification cannot come before the wait.
        synchronized (lock) {
            new SignatureQueryThread(binderRef, code, context, connectionRef, lock).start();
            try {
                lock.wait(1000L);
            } catch (Throwable th) {
                // empty catch block
            }
        }
        // Times only the query phase, which reaches about 1000 ms when the thread is slow.
        elapsedMillis = System.currentTimeMillis() - startTime;
        return code.get();
    }

    public static String fetchId(Context context) {
        AtomicReference<IBinder> binderRef;
        AtomicReference<ServiceConnection> connectionRef;
        try{
        resultCode = 0;
        binderRef = new AtomicReference<IBinder>();
        connectionRef = new AtomicReference<ServiceConnection>();
        // A failed bind returns at once with the previous cachedId, which may be empty.
        resultCode = bindComponent(context, binderRef, connectionRef);
        if (resultCode != 0) {
            return cachedId;
        }
        resultCode = startThreadAndWait(context, binderRef, connectionRef);
        }catch (Throwable e){
            // -406 covers any unexpected exception while binding or starting the thread.
            resultCode = -406;
        }
        return cachedId;
    }

    @Override
    public String getId(Context context) {
        int available;
        try {
            // A missing package makes getPackageInfo throw NameNotFoundException, which the catch
            // below treats as unavailable.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(StringPool.get(StringPool.ID_SERVICE_PACKAGE), 0);
            if (packageInfo == null) {
                available = 0;
            } else {
                // From API 28 the long version code is used, and before that versionCode. Either
                // way a value below 1 counts as unavailable, so a version code of 0 gives available = 0.
                available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (packageInfo.getLongVersionCode() < 1L ? 0 : 1) : packageInfo.versionCode >= 1L ? 1 : 0;
            }
        }
        catch (Throwable th) {
            available = 0;
        }
        if (available != 0) {
            if (TextUtils.isEmpty(cachedId)) {
                return fetchId(context);
            }
            return cachedId;
        } else {
            // -407 marks the service as absent, and the cached ID is still returned even if it is
            // empty.
            resultCode = -407;
            return cachedId;
        }
    }

    @Override
    public void refresh(Context context)  {
       // Queries again even when an ID is cached, and skips the installation check.
       fetchId(context);
    }

    @Override
    public String getStatus(Context context) {
        StringBuilder localStringBuilder=new StringBuilder();
        localStringBuilder.append(resultCode);
        localStringBuilder.append("_");
        localStringBuilder.append(firstCostMillis);
        localStringBuilder.append("_");
        localStringBuilder.append(elapsedMillis);
        return localStringBuilder.toString();
    }

}
