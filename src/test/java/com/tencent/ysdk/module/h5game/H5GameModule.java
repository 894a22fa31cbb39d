package com.tencent.ysdk.module.h5game;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.tencent.ysdk.framework.YsdkContext;
import com.tencent.ysdk.module.ManifestChecker;
import com.tencent.ysdk.module.ModuleBase;

/**
 * A module of ModuleManager's table for the tests: it needs the activity AUTH declared for
 * "h5test:" links, as the launcher, with configChanges and the translucent theme.
 */
public class H5GameModule extends ModuleBase {

    public static final String AUTH = "com.lanvelor.fnsdk.AuthActivity";
    /**
     * Static, so tests can compare the count across getModule calls.
     */
    public static int inits;
    /**
     * Stays null until selfCheck runs, so a test can tell "not checked" from a check that failed.
     */
    public static Boolean lastCheck;

    @Override
    public void init() {
        inits++;
    }

    @Override
    public void selfCheck() {
        lastCheck = Checker.run();
    }

    static class Checker extends ManifestChecker {
        static boolean run() {
            Context context = YsdkContext.getInstance().getContext();
            boolean ok = checkActivityRegistered(new Intent(Intent.ACTION_VIEW, Uri.parse("h5test://x")), AUTH);
            try {
                ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(context, AUTH), 0);
                // The non-short-circuit "&" runs every check, so each problem is reported even
                // after an earlier one fails.
                ok &= checkOrientation(info, AUTH) & checkConfigChanges(info, AUTH) & checkTheme(info, AUTH);
            } catch (PackageManager.NameNotFoundException e) {
                ok = false;
            }
            return ok;
        }
    }
}
