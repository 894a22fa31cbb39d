/*
 * Checks the app's own package for the internet permission and a declared YYBInstallFileProvider,
 * reporting each gap through ManifestChecker.reportError instead of throwing. It takes the context
 * from YsdkContext, so YsdkContext.init must have run first.
 */
package com.tencent.ysdk.module;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.tencent.ysdk.framework.YsdkContext;
import com.tencent.ysdk.framework.web.YYBInstallFileProvider;

/**
 * The self-check of what the framework itself needs declared, run before the modules' own: the
 * internet permission the in-game browser loads pages with, and the install file provider.
 */
public class ModuleBootstrap {

    public static void runSelfCheck() {
        Context context = YsdkContext.getInstance().getContext();
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        // Asks whether the package itself holds the permission, so a manifest that never requests
        // it is reported.
        if (pm.checkPermission(Manifest.permission.INTERNET, packageName) != PackageManager.PERMISSION_GRANTED) {
            ManifestChecker.reportError("AndroidManifest: the permission " + Manifest.permission.INTERNET + " is required");
        }
        String providerName = YYBInstallFileProvider.class.getName();
        boolean providerFound = false;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    // Matches by fully qualified class name; once any entry matches, |= keeps the
                    // flag true.
                    providerFound |= providerName.equals(provider.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // reported below
        }
        // A failed package lookup leaves the flag false, so it is reported just like an absent
        // provider.
        if (!providerFound) {
            ManifestChecker.reportError("AndroidManifest: the provider " + providerName + " must be declared");
        }
    }
}
