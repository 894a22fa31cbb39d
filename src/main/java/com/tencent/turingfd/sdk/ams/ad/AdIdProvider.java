/*
 * Supplies an ID read from a bound service and keeps it, along with diagnostics, in static state
 * shared by every instance. fetchId binds the service and waits up to one second for the
 * connection to deliver the binder. It then starts BinderQueryThread to run the query and waits up
 * to another second. getStatus reports resultCode, firstCostMillis and elapsedMillis joined by
 * underscores.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicReference;

public class AdIdProvider
  implements IdProvider
{
  /**
   * Stays empty until a query succeeds, and getId treats empty as not yet fetched.
   */
  public static String cachedId = "";
  public static long firstCostMillis = -1L;
  public static long elapsedMillis = -1L;
  /**
   * Holds -1 before any fetch and 0 after a clean one; each negative value marks the step that
   * failed.
   */
  public static int resultCode = -1;

  public static int bindAndWait(Context context, AtomicReference<IBinder> binderRef, AtomicReference<ServiceConnection> connectionRef)
  {
    long startTime = System.currentTimeMillis();
    Object lock = new Object();
    Intent localIntent = new Intent(StringPool.get(StringPool.AD_SERVICE_ACTION));
    localIntent.setPackage(StringPool.get(StringPool.AD_SERVICE_PACKAGE));

    // The connection receives the start time, both references and the lock that the wait below
    // uses.
    if (context.bindService(localIntent, new AdIdConnection(startTime, binderRef, connectionRef, lock), Context.BIND_AUTO_CREATE))
    {
      // The binder may already have arrived, so the code waits only while it is still missing, for
      // at most 1000 ms. The check holds the lock the connection notifies under.
      synchronized (lock)
      {
        if (binderRef.get() == null) {
          try { lock.wait(1000L); } catch (Throwable localThrowable) { }
        }
      }
      if (binderRef.get() == null) {
        // -105 means the service was bound but no binder arrived within the timeout, while -100
        // below means bindService refused the binding. The binding is released.
        context.unbindService(connectionRef.get());
        return -105;
      }
    }
    else
    {
      return -100;
    }
    return 0;
  }

  public static int startThreadAndWait(Context context, AtomicReference<IBinder> binderRef, AtomicReference<ServiceConnection> connectionRef)
  {
    Object lock = new Object();
    // -104 stays when the thread has not answered within 1000 ms.
    AtomicReference<Integer> code = new AtomicReference<>(-104);
    long startTime = System.currentTimeMillis();
    // The thread shares the result reference and the lock, and it notifies the lock after
    // unbinding. It starts under the lock, so its notification cannot come before the wait.
    synchronized (lock)
    {
      new BinderQueryThread(binderRef, code, context, connectionRef, lock).start();
      try { lock.wait(1000L); } catch (Throwable localThrowable) { }
    }
    // Measures only the query phase, which lasts about 1000 ms when the thread does not finish in
    // time.
    elapsedMillis = (System.currentTimeMillis() - startTime);
    // The code is read when the wait ends, so a thread that is still running may set a code
    // afterwards.
    return code.get();
  }

  public static String fetchId(Context context)
  {
    try
    {
      AtomicReference<IBinder> binderRef;
      AtomicReference<ServiceConnection> connectionRef;
      resultCode = 0;
      binderRef = new AtomicReference<IBinder>();
      connectionRef = new AtomicReference<ServiceConnection>();
      resultCode = bindAndWait(context, binderRef, connectionRef);
      if (resultCode != 0) {
          return cachedId;
      }
      resultCode = startThreadAndWait(context, binderRef, connectionRef);
    }
    catch (Throwable localThrowable)
    {
      // -106 covers any unexpected throw while binding or starting the thread.
      resultCode = -106;
    }
    return cachedId;
  }

  @Override
  public String getId(Context context) {
    // A query runs only when nothing is cached, whereas refresh always queries again.
    if(TextUtils.isEmpty(cachedId))
      return fetchId(context);
    return cachedId;
  }

  @Override
  public String getStatus(Context context)
  {
    StringBuilder localStringBuilder=new StringBuilder();
    localStringBuilder.append(resultCode);
    localStringBuilder.append("_");
    localStringBuilder.append(firstCostMillis);
    localStringBuilder.append("_");
    localStringBuilder.append(elapsedMillis);
    return localStringBuilder.toString();
  }

  @Override
  public void refresh(Context context) {
    AdIdProvider.fetchId(context);
  }

}
