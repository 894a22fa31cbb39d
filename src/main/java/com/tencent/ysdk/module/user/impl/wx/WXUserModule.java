package com.tencent.ysdk.module.user.impl.wx;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.ysdk.framework.YsdkContext;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.ManifestChecker;
import com.tencent.ysdk.module.ModuleBase;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.impl.UserModule;

/**
 * The "user_wx" module: signs in through the WeChat app, which answers to the game's
 * PACKAGE.wxapi.WXEntryActivity; that activity hands the answer on through YSDKApi.handleIntent.
 * The sign-in answer's code serves as the access token.
 */
public class WXUserModule extends ModuleBase implements UserModule.PlatformLogin, IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void init() {
        name = "user_wx";
        String appId = YsdkContext.getInstance().getWXAppId();
        api = WXAPIFactory.createWXAPI(YsdkContext.getInstance().getContext(), appId, false);
        api.registerApp(appId);
    }

    @Override
    public void selfCheck() {
        checkWXEntry();
    }

    /**
     * The WeChat app answers (sign-in and share) to PACKAGE.wxapi.WXEntryActivity, so it must be
     * declared.
     */
    public static void checkWXEntry() {
        Context context = YsdkContext.getInstance().getContext();
        String entry = context.getPackageName() + ".wxapi.WXEntryActivity";
        if (!ManifestChecker.checkActivityRegistered(new Intent().setClassName(context, entry), entry)) {
            ManifestChecker.reportError("AndroidManifest: the activity " + entry + " must be declared");
        }
    }

    @Override
    public void login() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.transaction = "ysdk_login_" + System.currentTimeMillis();
        if (!api.sendReq(req)) {
            UserModule.get().onLogin(UserLoginRet.failed(ePlatform.WX.val, -1, "WeChat is not installed"));
        }
    }

    /**
     * Takes only the answers to the platform's own requests, whose transactions start with "ysdk_"
     * (its sign-in and its image shares).
     */
    public boolean handleIntent(Intent intent) {
        String transaction = intent.getStringExtra("_wxapi_baseresp_transaction");
        return transaction != null && transaction.startsWith("ysdk_") && api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            UserModule.get().onLogin(resp.errCode == 0
                    ? new UserLoginRet(ePlatform.WX.val, auth.openId, auth.code)
                    : UserLoginRet.failed(ePlatform.WX.val, resp.errCode, "WeChat login failed: " + resp.errCode));
        }
    }
}
