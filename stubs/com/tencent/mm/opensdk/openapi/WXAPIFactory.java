/*
 * Stand-in for the WeChat open SDK's factory (com.tencent.mm.opensdk.openapi.WXAPIFactory). The API
 * talks to the WeChat app (package com.tencent.mm) as an app does:
 * - installed and the supported API level come from the package manager's entry for that package
 *   (the level is the int meta-data META_SUPPORT_API of its application);
 * - registerApp / unregisterApp send the app id to the WeChat app by broadcast;
 * - sendReq starts the WeChat app (action ACTION_SEND_REQ) with the request's extras (BaseReq.toBundle)
 *   and "_mmessage_caller" (this app's package), "_mmessage_sdkVersion", "_mmessage_content" (the app id);
 * - the WeChat app answers by starting APP_PACKAGE.wxapi.WXEntryActivity with "_mmessage_sdkVersion",
 *   "_mmessage_content", "_wxapi_command_type" and "_wxapi_baseresp_errcode", "_errstr", "_transaction";
 *   handleIntent rebuilds the response (a sent message's, a sign-in's, or a plain one of the given
 *   type) from those extras and hands it to onResp.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
    public static final String WX_PACKAGE = "com.tencent.mm";
    public static final String META_SUPPORT_API = "com.tencent.mm.opensdk.SUPPORT_API";
    public static final String ACTION_SEND_REQ = "com.tencent.mm.opensdk.SEND_REQ";
    public static final String ACTION_REGISTER = "com.tencent.mm.opensdk.REGISTER_APP";
    public static final String ACTION_UNREGISTER = "com.tencent.mm.opensdk.UNREGISTER_APP";
    public static final int SDK_VERSION = 0x27000001;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context.getApplicationContext(), appId);
    }

    private static class WXApi implements IWXAPI {
        private final Context mContext;
        private String mAppId;

        WXApi(Context context, String appId) {
            mContext = context;
            mAppId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            mAppId = appId;
            return sendToApp(ACTION_REGISTER, appId);
        }

        @Override
        public void unregisterApp() {
            sendToApp(ACTION_UNREGISTER, mAppId);
        }

        private boolean sendToApp(String action, String content) {
            if (!isWXAppInstalled()) {
                return false;
            }
            mContext.sendBroadcast(new Intent(action).setPackage(WX_PACKAGE)
                    .putExtra("_mmessage_caller", mContext.getPackageName())
                    .putExtra("_mmessage_content", content));
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return getWXAppInfo() != null;
        }

        @Override
        public int getWXAppSupportAPI() {
            ApplicationInfo info = getWXAppInfo();
            return info == null || info.metaData == null ? 0 : info.metaData.getInt(META_SUPPORT_API, 0);
        }

        private ApplicationInfo getWXAppInfo() {
            try {
                return mContext.getPackageManager().getApplicationInfo(WX_PACKAGE, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req == null || !isWXAppInstalled()) {
                return false;
            }
            Bundle extras = new Bundle();
            req.toBundle(extras);
            Intent intent = new Intent(ACTION_SEND_REQ).setPackage(WX_PACKAGE).putExtras(extras)
                    .putExtra("_mmessage_caller", mContext.getPackageName())
                    .putExtra("_mmessage_sdkVersion", SDK_VERSION)
                    .putExtra("_mmessage_content", mAppId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                mContext.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        /**
         * Answers to a sent message or a sign-in are rebuilt as their own responses, any other
         * answer as a plain BaseResp of its type; an intent without a command type is left unhandled.
         */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            final int type = extras == null ? 0 : extras.getInt("_wxapi_command_type");
            if (handler == null || type == 0) {
                return false;
            }
            BaseResp resp = type == SendAuth.TYPE ? new SendAuth.Resp() : type == SendMessageToWX.TYPE
                    ? new SendMessageToWX.Resp() : new BaseResp() {
                        @Override
                        public int getType() {
                            return type;
                        }
                    };
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }
    }
}
