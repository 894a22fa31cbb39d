/*
 * Stand-in for the assistant library's logger (outside code): android.util.Log.
 */
package com.tencent.tmassistantbase.util;

import android.util.Log;

public class Logger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
