/*
 * Loads the saved result of a cache entry into TuringIdManager's memory cache, so the first
 * getTuringDID does not read the store on the caller's thread. A cache that is already filled
 * stays as it is.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;

public class CacheLoadThread extends Thread {
    private final CacheRegistry.CacheEntry entry;
    private final Context context;

    public CacheLoadThread(CacheRegistry.CacheEntry entry, Context context) {
        this.entry = entry;
        this.context = context;
    }

    @Override
    public void run() {
        TuringIdManager manager = TuringIdManager.getInstance();
        synchronized (manager) {
            if (manager.cachedResult == null) {
                TuringIdManager.setCachedResult(manager, entry.store.load(context));
            }
        }
    }
}
