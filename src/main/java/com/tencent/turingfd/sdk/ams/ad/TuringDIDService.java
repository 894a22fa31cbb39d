/*
 * Entry points for setting up the SDK and requesting an ID result. init loads the native library
 * when the config asks for it. Then, once per process, it sets up TuringIdManager with a
 * background HandlerThread, its handler and a DataStore, and it may start cache loading and a
 * preload thread. getTuringDID checks the library and init flags, picks how to obtain the result
 * from the configured request type, and wraps that result in TuringDID.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.SparseArray;

import java.util.Map;

public class TuringDIDService {
    public static String getVersionInfo() {
        return SdkState.getVersionInfo();
    }

    public static void init(TuringDIDConfig turingDIDConfig) {
        // Loading is attempted until it succeeds once. A failed load returns before anything else
        // is set up and leaves initialized false, so a later call tries again.
        if (!SdkState.libraryLoaded) {
            if (turingDIDConfig.shouldLoadLibrary()) {
                boolean loaded = false;
                try {
                    System.loadLibrary("turingad");
                    loaded = true;
                } catch (Throwable th) {
                }
                SdkState.libraryLoaded = loaded;
                if (!SdkState.libraryLoaded) {
                    return;
                }
            } else {
                // When the config skips loading, the library is treated as loaded.
                SdkState.libraryLoaded = true;
            }
        }
        TuringIdManager turingIdManager = TuringIdManager.getInstance();
        // The config is replaced on every call, including after setup, so getTuringDID uses the
        // request type from the latest config.
        turingIdManager.config = turingDIDConfig;
        // The setup below runs only once, and later init calls keep the existing thread and
        // handler.
        if (!turingIdManager.loaded) {
            turingIdManager.loaded = true;
            HandlerThread handlerThread = new HandlerThread("TuringFdCore");
            handlerThread.start();
            // The handler is bound to the new looper, so the work it receives runs off the
            // caller's thread.
            turingIdManager.handler = turingIdManager.new RequestHandler(handlerThread.getLooper(), turingDIDConfig.getContext());
            turingIdManager.dataStore = new DataStore(turingIdManager.handler);
            Context context = turingDIDConfig.getContext();
            // Cache loading starts only when an entry exists under the default key.
            if (CacheRegistry.entries.containsKey(CacheRegistry.DEFAULT_KEY)) {
                CacheRegistry.CacheEntry entry = CacheRegistry.entries.get(CacheRegistry.DEFAULT_KEY);
              new CacheLoadThread(entry, context).start();
            }
            // Request type 1 also starts preloading in the background.
            if (turingDIDConfig.getRequestType() == 1) {
                new PreloadThread(turingIdManager).start();
            }
        }
        // Set last, so getTuringDID reports initialized only after the steps above have run.
        SdkState.initialized = true;
    }
    public static ITuringDID getTuringDID(Context context) {
        DidResult result;
        if (SdkState.libraryLoaded) {
            if (SdkState.initialized) {
                TuringIdManager instance  = TuringIdManager.getInstance();
                int requestType = instance.config.getRequestType();
                // Type 1 fetches the result and saves it again, type 2 calls requestRawData
                // with 0 and true, and any other type calls getDidResult alone.
                if (requestType != 1) {
                    if (requestType != 2) {
                        result = instance.getDidResult(context);
                    } else {
                        result = instance.requestRawData(context, 0, true);
                    }
                } else {
                    DidResult didResult = instance.getDidResult(context);
                    instance.dataStore.save(context, didResult);
                    result = didResult;
                }
            } else {
                // -10002 is returned when the library is loaded but init has not completed.
                result = DidResult.error(-10002);
            }
        } else {
            // -10001 is returned when the native library is not marked as loaded.
            result = DidResult.error(-10001);
        }
        return new TuringDID(result);
    }
    public static class aa {

        public native static SparseArray<Object> a(SparseArray<Object> sparseArray, Context context, Map<String, String> map, int i);

        public native static SparseArray<Object> b(SparseArray<Object> sparseArray, byte[] bArrB);

        public native static SparseArray<Object> c(SparseArray<Object> sparseArray, Context context);

        public native static SparseArray<Object> d(SparseArray<Object> sparseArray);

        /**
         * Disconnect callbacks are ignored, and connection callbacks are handled in native code.
         */
        public static class bb implements ServiceConnection {


            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }

            @Override
            public native void onServiceConnected(ComponentName componentName, IBinder iBinder);
        }

    }
}
