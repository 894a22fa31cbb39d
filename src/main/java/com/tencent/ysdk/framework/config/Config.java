package com.tencent.ysdk.framework.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.ysdk.libware.log.Logger;

/**
 * The game's settings for the platform SDK: the meta-data of the application element in its
 * manifest, e.g. {@code <meta-data android:name="QQ_APP_ID" android:value="..." />}.
 */
public class Config {

    private static Bundle settings = new Bundle();

    /**
     * Reads the settings again from the app's manifest.
     */
    public static void load(Context context) {
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("Config", e.toString());
        }
        settings = metaData == null ? new Bundle() : metaData;
    }

    /**
     * The setting as text (a numeric value in the manifest comes as a number), or null when it is
     * not set.
     */
    public static String getValue(String key) {
        Object value = settings.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * True for a setting of "true" (any case), false for any other value, defaultValue when unset.
     */
    public static boolean isSwitchEnabled(String key, boolean defaultValue) {
        String value = getValue(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
