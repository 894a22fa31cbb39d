/*
 * Stand-in for the analytics service's event entry point (com.tencent.beacon). It sends nothing:
 * it logs each event and keeps the last one, so a run can see what was reported.
 */
package com.tencent.beacon.event;

import android.util.Log;

import java.util.Map;

public class UserAction {
    public static String lastEventName;
    public static Map<String, String> lastParams;
    public static boolean lastSuccess;

    public static boolean onUserAction(String eventName, boolean enabled, long elapsed, long size,
            Map<String, String> params, boolean success) {
        lastEventName = eventName;
        lastParams = params;
        lastSuccess = success;
        Log.i("UserAction", eventName + " success=" + success + " " + params);
        return true;
    }
}
