/*
 * Stand-in for the app-store assistant's call API (outside code): only whether the app store is
 * installed, from the package manager (0 installed, 1 not). The store's package is a setting; its
 * default is a placeholder, as the real store app is not named here.
 */
package com.tencent.tmassistantsdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class TMAssistantCallYYB_V1 {
    public static String storePackage = "app.store.host";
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
            context.getPackageManager().getPackageInfo(storePackage, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
