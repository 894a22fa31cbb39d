/*
 * Keeps the SDK's data in one preferences file: the last saved result, the install's device seed,
 * and the recorders' figures for the last request (build latency, size, network cost by network
 * type), which are written on the SDK's handler thread. It also answers the app facts sent with a
 * request. Created by init, it registers itself as the default cache entry.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import java.util.UUID;

public class DataStore {
    public static final String PREFS = "turingfd_protect_105548_28_advertisersMini";
    private final Handler handler;

    public DataStore(Handler handler) {
        this.handler = handler;
        CacheRegistry.entries.put(CacheRegistry.DEFAULT_KEY, new CacheRegistry.CacheEntry(this));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The saved result, or error -1 when none is saved yet; either way with the device seed, which
     * is made on first use.
     */
    public synchronized DidResult load(Context context) {
        SharedPreferences sp = prefs(context);
        int code = sp.getInt("code", -1);
        DidResult result = code != 0 ? DidResult.error(code) : DidResult.create(0).setDeviceId(sp.getString("did", ""))
                .setToken(sp.getString("token", "")).setAppId(sp.getString("appId", "")).setVersion(sp.getString("ver", ""))
                .setExtra(sp.getString("extra", "")).setExpireTime(sp.getLong("expire", 0)).build();
        String seed = sp.getString("seed", null);
        if (seed == null) {
            seed = UUID.randomUUID().toString();
            sp.edit().putString("seed", seed).apply();
        }
        result.deviceSeed = seed;
        return result;
    }

    public synchronized void save(Context context, DidResult result) {
        prefs(context).edit().putInt("code", result.code).putString("did", result.deviceId).putString("token", result.token)
                .putString("appId", result.appId).putString("ver", result.version).putString("extra", result.extra)
                .putLong("expire", result.expireTime).apply();
    }

    public void recordLatency(final Context context, final long millis) {
        handler.post(() -> prefs(context).edit().putLong("latency", millis).apply());
    }

    public void recordSize(final Context context, final int size) {
        handler.post(() -> prefs(context).edit().putInt("size", size).apply());
    }

    public void recordNetworkCost(final Context context, final byte networkType, final long millis) {
        handler.post(() -> prefs(context).edit().putLong("cost_" + networkType, millis).apply());
    }

    public String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public String getPackageName(Context context) {
        return context.getPackageName();
    }

    public String getDeviceModel(Context context) {
        return Build.MODEL;
    }
}
