/*
 * The credential sent with each request (key "100"): the last one obtained, and the providers a
 * host registers under a key; requestRawData asks the entry under providerKey, at most four times,
 * while no credential is held.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CredentialProvider {
    public static volatile String credential = "";
    public static String providerKey = "default";
    public static final Map<String, ProviderEntry> providers = new ConcurrentHashMap<>();

    public interface Provider {
        String getCredential(Context context);
    }

    public static class ProviderEntry {
        public final Provider provider;
        public int retryCount = 0;

        public ProviderEntry(Provider provider) {
            this.provider = provider;
        }
    }
}
