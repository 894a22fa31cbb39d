package com.tencent.ysdk.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.tencent.ysdk.framework.common.OrientationType;
import com.tencent.ysdk.framework.config.Config;
import com.tencent.ysdk.module.ModuleManager;

/**
 * The platform SDK's process-wide context: the game hands it its activity once, at start. The
 * game's settings are the meta-data of its manifest's application element (see Config): QQ_APP_ID,
 * WX_APP_ID, OFFER_ID, YSDK_DEBUG_MODE (more logging) and YSDK_DEBUG_ENV (the self-check runs).
 */
public class YsdkContext {

    private static final String SDK_VERSION = "1.0.0";

    private static final YsdkContext instance = new YsdkContext();

    private Context context;
    private Activity activity;

    private YsdkContext() {
    }

    public static YsdkContext getInstance() {
        return instance;
    }

    /**
     * Keeps the context (and the activity, when one is given), reads the settings, loads the
     * modules and, in the debug environment, checks the manifest.
     */
    public void init(Context context) {
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        this.context = context.getApplicationContext();
        Config.load(this.context);
        ModuleManager.getInstance().preloadModules(activity);
        ModuleManager.getInstance().selfCheckAll();
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getQQAppId() {
        return Config.getValue("QQ_APP_ID");
    }

    public String getWXAppId() {
        return Config.getValue("WX_APP_ID");
    }

    public String getWxAppId() {
        return getWXAppId();
    }

    public String getOfferId() {
        return Config.getValue("OFFER_ID");
    }

    public boolean isDebugMode() {
        return Config.isSwitchEnabled("YSDK_DEBUG_MODE", false);
    }

    public boolean isDebugEnv() {
        return Config.isSwitchEnabled("YSDK_DEBUG_ENV", false);
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * The orientation of the game's launcher activity as its manifest declares it.
     */
    public OrientationType getScreenOrientation() {
        PackageManager pm = context.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
        ActivityInfo info = null;
        if (launch != null) {
            try {
                info = pm.getActivityInfo(launch.getComponent(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // no launcher activity: UNSPECIFIED
            }
        }
        return OrientationType.fromActivityInfo(info);
    }
}
