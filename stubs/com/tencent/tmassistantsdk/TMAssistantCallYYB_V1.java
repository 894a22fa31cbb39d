/*
 * Stand-in for the app-store assistant's call API (outside code): only whether the app store is
 * installed, from the package manager (0 installed, 1 not).
 */
package com.tencent.tmassistantsdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class TMAssistantCallYYB_V1 {
    public static final String STORE_PACKAGE = "com.tencent.android.qqdownloader";
    private static final TMAssistantCallYYB_V1 instance = new TMAssistantCallYYB_V1();
    private Context context;

    public static TMAssistantCallYYB_V1 getInstance() {
        return instance;
    }

    public void initTMAssistantCallYYBApi(Context context) {
        this.context = context.getApplicationContext();
    }

    public int checkQQDownloaderInstalled() {
        try {
            context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
