/*
 * Checks that the running app's manifest declares SDK activities as required. One check tests that
 * an intent resolves to a named activity in the app's own package; the others test that an
 * activity's orientation, configChanges and theme match the expected values. Failed orientation,
 * configChanges and theme checks go through reportError, which logs and shows a long toast, while
 * the registration check only logs. Each check returns a boolean so callers can combine the
 * results.
 */
package com.tencent.ysdk.module;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.widget.Toast;

import com.tencent.ysdk.framework.YsdkContext;
import com.tencent.ysdk.framework.common.OrientationType;
import com.tencent.ysdk.libware.log.Logger;

import java.util.List;

public abstract class ManifestChecker {

    /**
     * Logs under the YSDK_CHECK tag and shows the same text in a long toast, after a Chinese
     * notice telling the developer to check the logs.
     */
    public static void reportError(String errorStr) {
        Logger.error("YSDK_CHECK","YSDK Error: " + errorStr);
        Context currContext = YsdkContext.getInstance().getContext();
        Toast.makeText(currContext,
                "YSDK配置自检发现配置错误,请结合日志进一步分析 \nYSDK Error: " + errorStr, Toast.LENGTH_LONG).show();
    }

    /**
     * The activityName argument is compared with activityInfo.name, the activity's class name, and
     * the match also needs the activity to belong to the app's own package. With
     * MATCH_DEFAULT_ONLY, only activities whose filter accepts the default category are listed. A
     * null PackageManager logs a reason and returns false.
     */
    public static boolean checkActivityRegistered(Intent intent, String activityName) {

        boolean foundTarget = false;
        String errorReason = null;
        PackageManager pm = YsdkContext.getInstance().getContext().getPackageManager();
        if (pm != null) {
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            String currPackageName = YsdkContext.getInstance().getContext().getPackageName();
            for (ResolveInfo resolveInfo : list) {
                String resolvePackageName = resolveInfo.activityInfo.packageName;
                if (currPackageName.equals(resolvePackageName) && activityName.equals(resolveInfo.activityInfo.name)) {
                    foundTarget = true;
                    break;
                }
            }
            if (!foundTarget) {
                errorReason = "the intent-filter of " + activityName + " has not be configured correctly";
            }
        } else {
            errorReason = "PackageManager is null, check fail.";
        }

        if (errorReason != null) {
            Logger.error("YSDK_CHECK", errorReason);
        }

        return foundTarget;
    }

    protected static boolean checkOrientation(ActivityInfo info, String targetActivityName) {
        boolean result = true;
        OrientationType authActivityOrientationType = OrientationType.fromActivityInfo(info);
        OrientationType userOrientationType = YsdkContext.getInstance().getScreenOrientation();
        // The target activity's orientation must equal the orientation the SDK context holds for
        // the game; any difference is reported.
        if (authActivityOrientationType != userOrientationType) {
            reportError("AndroidMainfest: the screenOrientation of " + targetActivityName + " must be same as LauncherActivity");
            result = false;
        }
        return result;
    }

    protected static boolean checkConfigChanges(ActivityInfo info, String targetActivityName) {
        boolean result;
        int currentapiVersion = Build.VERSION.SDK_INT;
        int needConfigChange = ActivityInfo.CONFIG_SCREEN_SIZE | ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_KEYBOARD_HIDDEN;
        // Below HONEYCOMB_MR2, screenSize is dropped from the required set, so only orientation
        // and keyboardHidden are required there.
        if (currentapiVersion < Build.VERSION_CODES.HONEYCOMB_MR2) {
            needConfigChange = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_KEYBOARD_HIDDEN;
        }

        // 检查configChanges
        result = (needConfigChange == (info.configChanges & needConfigChange));
        // Every required bit must be set, and extra bits are allowed. E.g.
        // orientation|keyboardHidden on a newer API lacks screenSize, so the masked value differs
        // and the check fails.
        if (!result) {
            String errorInfo = currentapiVersion < Build.VERSION_CODES.HONEYCOMB_MR2
                    ? "AndroidMainfest: the configChanges of "+ targetActivityName +" must be orientation|keyboardHidden"
                    : "AndroidMainfest: the configChanges of "+ targetActivityName +" must be orientation|screenSize|keyboardHidden";
            reportError(errorInfo);
        }
        return result;
    }

    protected static boolean checkTheme(ActivityInfo info, String targetActivityName) {
        // Compares resource ids exactly, so any theme id other than Theme.Translucent.NoTitleBar
        // fails, including custom themes.
        boolean result = (info.theme == android.R.style.Theme_Translucent_NoTitleBar);
        if (!result) {
            reportError("AndroidMainfest: the theme of " + targetActivityName + " must be Theme.Translucent.NoTitleBar");
        }
        return result;
    }
}
