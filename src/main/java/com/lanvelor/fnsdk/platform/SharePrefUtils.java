/*
 * Typed read and write helpers over SharedPreferences, keyed by file name and key. Each method
 * acts only when the context is non-null and both names are non-empty. Otherwise setters do
 * nothing and getters return the default, except getStringParam, which then returns null. Writes
 * go through apply, which updates the in-memory values at once and saves to disk in the
 * background.
 */
package com.lanvelor.fnsdk.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SharePrefUtils {

    /**
     * 保存字符串参数
     * @param context
     * @param sp_name SP存储的文件名称
     * @param key KEY
     * @param value 值
     */
    public static void setStringParam(Context context, String sp_name, String key, String value) {

        // Invalid arguments make the call a silent no-op.
        if ((context != null) && !TextUtils.isEmpty(sp_name) && !TextUtils.isEmpty(key)) {

            SharedPreferences preferences = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(key, value);

            editor.apply();
        }
    }

    /**
     * 读取字符串参数
     * @param context
     * @param sp_name SP存储的文件名称
     */
    public static String getStringParam(Context context, String sp_name, String key, String defaultVal) {

        // Starts as null, so a null context or an empty name or key returns null rather than
        // defaultVal.
        String result = null;

        if ((context != null) && !TextUtils.isEmpty(sp_name) && !TextUtils.isEmpty(key)) {

            SharedPreferences preferences = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);

            // Reading with a null default lets a missing key, or a stored null, fall back to
            // defaultVal.
            result = preferences.getString(key, null);
            if (result == null) {
                result = defaultVal;
            }
        }

        return result;
    }


    public static boolean getBooleanParam(Context context, String sp_name, String key, boolean defaultVal) {

        // Returned unchanged when the arguments are invalid.
        boolean result = defaultVal;

        if ((context != null) && !TextUtils.isEmpty(sp_name) && !TextUtils.isEmpty(key)) {

            SharedPreferences preferences = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);

            // Throws ClassCastException if the key holds a value of another type.
            result = preferences.getBoolean(key, defaultVal);
        }

        return result;
    }

    public static void setBooleanParam(Context context, String sp_name, String key, boolean value) {

        if ((context != null) && !TextUtils.isEmpty(sp_name) && !TextUtils.isEmpty(key)) {

            SharedPreferences preferences = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean(key, value);

            editor.apply();
        }
    }

    public static long getLongParam(Context context, String sp_name, String key, long defaultVal) {

        long result = defaultVal;

        if ((context != null) && !TextUtils.isEmpty(sp_name) && !TextUtils.isEmpty(key)) {

            SharedPreferences preferences = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);

            result = preferences.getLong(key, defaultVal);
        }

        return result;
    }

    public static void setLongParam(Context context, String sp_name, String key, long value) {

        if ((context != null) && !TextUtils.isEmpty(sp_name) && !TextUtils.isEmpty(key)) {

            SharedPreferences preferences = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();

            // Replaces any value already stored under the key.
            editor.putLong(key, value);

            editor.apply();
        }
    }
}
