/*
 * Stores whose saved result init loads into memory in the background (CacheLoadThread); init loads
 * the one under DEFAULT_KEY, where DataStore registers itself.
 */
package com.tencent.turingfd.sdk.ams.ad;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheRegistry {
    public static final String DEFAULT_KEY = "default";
    public static final Map<String, CacheEntry> entries = new ConcurrentHashMap<>();

    public static class CacheEntry {
        public final DataStore store;

        public CacheEntry(DataStore store) {
            this.store = store;
        }
    }
}
