/*
 * Stand-in for the assistant library's settings (outside code): strings in the shared preferences
 * "tmassistant_settings" of the ContextHolder's context.
 */
package com.tencent.tmassistantbase.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.tmassistantbase.util.ContextHolder;

public class SettingsStore {
    private static final SettingsStore instance = new SettingsStore();

    public static SettingsStore getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return ContextHolder.getInstance().getContext().getSharedPreferences("tmassistant_settings", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences().edit().putString(key, value).commit();
    }
}
