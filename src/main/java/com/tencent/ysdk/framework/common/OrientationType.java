package com.tencent.ysdk.framework.common;

import android.content.pm.ActivityInfo;

/**
 * The orientation an activity is declared with, the landscape and portrait variants (sensor,
 * reverse, user) each taken as one; any other declaration, or none, is UNSPECIFIED.
 */
public enum OrientationType {
    UNSPECIFIED,
    LANDSCAPE,
    PORTRAIT;

    public static OrientationType fromActivityInfo(ActivityInfo info) {
        if (info == null) {
            return UNSPECIFIED;
        }
        switch (info.screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                return LANDSCAPE;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                return PORTRAIT;
            default:
                return UNSPECIFIED;
        }
    }
}
