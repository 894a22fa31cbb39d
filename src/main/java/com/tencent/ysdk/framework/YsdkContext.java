package com.tencent.ysdk.framework;

import android.content.Context;

/**
 * The platform SDK's process-wide context: the game hands it its context once, at start.
 */
public class YsdkContext {

    private static final YsdkContext instance = new YsdkContext();

    private Context context;

    private YsdkContext() {
    }

    public static YsdkContext getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
