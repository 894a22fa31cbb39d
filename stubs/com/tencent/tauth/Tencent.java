/*
 * Stand-in for the QQ open SDK's entry point (com.tencent.tauth.Tencent), for sharing. It talks to
 * the QQ app as an app does: a share starts the QQ app (package com.tencent.mobileqq, action
 * ACTION_SHARE) for a result, with the share bundle as extras plus "app_id" and "share_to" ("qq",
 * "qzone" or "qzone_publish"); QQ friends use Constants.REQUEST_QQ_SHARE, QZone
 * REQUEST_QZONE_SHARE. The QQ app answers RESULT_OK with an intent whose "result" extra is
 * "complete" (with a JSON "response"), "error" (with "error_code", "error_msg", "error_detail") or
 * "cancel"; handleResultData turns it into onComplete, onError or onCancel. A login starts the QQ
 * app (action ACTION_LOGIN) for the result Constants.REQUEST_LOGIN with "app_id" and "scope"; its
 * "complete" answer's response holds "ret" (0), "openid" and "access_token".
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_SHARE = "com.tencent.mobileqq.opensdk.SHARE";
    public static final String ACTION_LOGIN = "com.tencent.mobileqq.opensdk.LOGIN";

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        startShare(activity, params, "qq", Constants.REQUEST_QQ_SHARE, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        startShare(activity, params, "qzone", Constants.REQUEST_QZONE_SHARE, listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        startShare(activity, params, "qzone_publish", Constants.REQUEST_QZONE_SHARE, listener);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE).putExtra("app_id", mAppId).putExtra("scope", scope);
        try {
            activity.startActivityForResult(intent, Constants.REQUEST_LOGIN);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-1, "QQ app not installed", e.getMessage()));
        }
    }

    private void startShare(Activity activity, Bundle params, String shareTo, int requestCode, IUiListener listener) {
        Intent intent = new Intent(ACTION_SHARE).setPackage(QQ_PACKAGE);
        intent.putExtras(params);
        intent.putExtra("app_id", mAppId);
        intent.putExtra("share_to", shareTo);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-1, "QQ app not installed", e.getMessage()));
        }
    }

    /**
     * The stand-in holds nothing between shares.
     */
    public void releaseResource() {
    }

    /**
     * Hands the QQ app's answer to listener; false when there is no answer to hand.
     */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        if (data == null || listener == null) {
            return false;
        }
        String result = data.getStringExtra("result");
        if ("complete".equals(result)) {
            String response = data.getStringExtra("response");
            try {
                listener.onComplete(new JSONObject(response == null ? "{}" : response));
            } catch (JSONException e) {
                listener.onError(new UiError(-4, "bad response", response));
            }
        } else if ("error".equals(result)) {
            listener.onError(new UiError(data.getIntExtra("error_code", -1), data.getStringExtra("error_msg"),
                    data.getStringExtra("error_detail")));
        } else {
            listener.onCancel();
        }
        return true;
    }
}
