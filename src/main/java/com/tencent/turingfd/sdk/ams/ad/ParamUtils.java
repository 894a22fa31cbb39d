/*
 * Helpers around the native bridge and the request: the network type, the array the native decoder
 * fills, typed reads of the native arrays (the error code under ERROR_KEY, 0 when absent), and the
 * request counters kept in DataStore's preferences file.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseArray;

public class ParamUtils {
    public static final int ERROR_KEY = 0;

    /** 0 without a connected network, 1 on Wi-Fi (or any other fast link), 2 on mobile data, the slow type. */
    public static byte getNetworkType(Context context) {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 0;
            }
            return (byte) (info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 1);
        } catch (Exception e) {
            return 0;
        }
    }

    /** A fresh array for the native decoder, which writes the answer's keys into it. */
    public static SparseArray<Object> newOutputArray() {
        return new SparseArray<>();
    }

    public static int getErrorCode(SparseArray<Object> array) {
        Integer code = getValue(array, ERROR_KEY, Integer.class);
        return code == null ? 0 : code;
    }

    public static <T> T getValue(SparseArray<Object> array, int key, Class<T> type) {
        Object value = array.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public static void setInt(Context context, String key, int value) {
        context.getSharedPreferences(DataStore.PREFS, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }
}
