package com.lanvelor.fnsdk.core;

import android.content.Context;

/**
 * The FN statistics events. The FN statistics server is not part of this project, so each event
 * is written to the log, one line per event, as "event type target detail".
 */
public class SsjjFNLogManager {
    private static final SsjjFNLogManager instance = new SsjjFNLogManager();

    private SsjjFNLogManager() {
    }

    public static SsjjFNLogManager getInstance() {
        return instance;
    }

    /**
     * Logged when a login starts, before the platform answers.
     */
    public void logBeforeLogin() {
        LogUtil.i("event login before");
    }

    /**
     * For example the share channels send type "share", target "qq_friends" and detail "link#succ".
     */
    public void sendEvent(Context context, String type, String target, String detail) {
        LogUtil.i("event " + type + " " + target + " " + detail);
    }
}
