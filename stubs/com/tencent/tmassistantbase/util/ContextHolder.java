/*
 * Stand-in for the assistant library's context holder (outside code): the application context
 * its helpers use.
 */
package com.tencent.tmassistantbase.util;

import android.content.Context;

public class ContextHolder {
    private static final ContextHolder instance = new ContextHolder();
    private Context context;

    public static ContextHolder getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
