/*
 * Writes the self-check's findings to the Android log through Logger: start and end markers at
 * info level, a warning when WebView debugging is on, and an error for each missing manifest
 * setting that names the feature left unloaded without it.
 */
package com.tencent.ysdk.framework.verification;

import com.tencent.ysdk.libware.log.Logger;

/**
 * Reports what the SDK finds wrong or risky in the game's set-up, under the YSDK_CHECK log tag.
 */
public class VerificationHelper {

    /**
     * One tag on every line, so a single log filter shows the whole self-check.
     */
    private static final String TAG = "YSDK_CHECK";

    public static void onSelfCheckStart() {
        Logger.info(TAG, "self check start");
    }

    public static void onSelfCheckEnd() {
        Logger.info(TAG, "self check end");
    }

    public static void onWebViewDebugEnabled() {
        Logger.warn(TAG, "WebView debugging is on (YSDK_ICON_WEBVIEW_DEBUG), turn it off before release");
    }

    public static void reportMissingQQAppId() {
        Logger.error(TAG, "QQ_APP_ID is not set, QQ login is not loaded");
    }

    public static void reportMissingWXAppId() {
        Logger.error(TAG, "WX_APP_ID is not set, WeChat login is not loaded");
    }

    public static void reportMissingOfferId() {
        Logger.error(TAG, "OFFER_ID is not set, payment is not loaded");
    }
}
