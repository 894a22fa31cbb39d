/*
 * Signs in through the QQ SDK. init creates the Tencent instance. login starts the QQ app from the
 * game's activity with scope "all". onActivityResult hands the returned intent to the single
 * loginListener, which turns every outcome into a UserLoginRet for UserModule.onLogin: -1 on error
 * and -2 on cancel.
 */
package com.tencent.ysdk.module.user.impl.qq;

import android.content.Intent;

import com.tencent.connect.common.Constants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.ysdk.framework.YsdkContext;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.ModuleBase;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.impl.UserModule;

import org.json.JSONObject;

/**
 * The "user_qq" module: signs in through the QQ app, started from the game's activity; the game
 * hands the app's answer on through YSDKApi.onActivityResult. Nothing needs declaring for it.
 */
public class QQUserModule extends ModuleBase implements UserModule.PlatformLogin {

    private Tencent tencent;

    private final IUiListener loginListener = new IUiListener() {
        @Override
        public void onComplete(Object answer) {
            JSONObject json = (JSONObject) answer;
            String openId = json.optString("openid");
            String token = json.optString("access_token");
            // Success needs ret 0 plus a non-empty openid and access_token. optInt defaults to -1,
            // so a missing ret fails, and optString yields "" for missing fields.
            UserModule.get().onLogin(json.optInt("ret", -1) == 0 && !openId.isEmpty() && !token.isEmpty()
                    ? new UserLoginRet(ePlatform.QQ.val, openId, token)
                    : UserLoginRet.failed(ePlatform.QQ.val, -1, "QQ login answer without a user: " + json));
        }

        @Override
        public void onError(UiError error) {
            UserModule.get().onLogin(UserLoginRet.failed(ePlatform.QQ.val, -1, error.errorMessage));
        }

        @Override
        public void onCancel() {
            UserModule.get().onLogin(UserLoginRet.failed(ePlatform.QQ.val, -2, "QQ login cancelled"));
        }
    };

    @Override
    public void init() {
        name = "user_qq";
        tencent = Tencent.createInstance(YsdkContext.getInstance().getQQAppId(), YsdkContext.getInstance().getContext());
    }

    @Override
    public void selfCheck() {
    }

    @Override
    public void login() {
        tencent.login(YsdkContext.getInstance().getActivity(), "all", loginListener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored. If handleResultData returns false, the login is
        // reported as cancelled, so the listener still gets exactly one result.
        if (requestCode == Constants.REQUEST_LOGIN && !Tencent.handleResultData(data, loginListener)) {
            loginListener.onCancel();
        }
    }
}
