package com.tencent.ysdk.module.user.impl;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.libware.util.StringUtil;
import com.tencent.ysdk.module.ModuleBase;
import com.tencent.ysdk.module.ModuleManager;
import com.tencent.ysdk.module.user.UserApi;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

/**
 * The "user" module: starts a login on the platform's module ("user_qq", "user_wx"), takes each
 * login result (a success becomes the stored login record), logs in again from that record and
 * answers what it holds. Results go to the listener the game set through UserApi.
 */
public class UserModule extends ModuleBase {

    /**
     * A platform's module, which signs in through that platform's app and hands the result to
     * onLogin.
     */
    public interface PlatformLogin {
        void login();
    }

    /**
     * Kept outside the instance, as ModuleManager creates the module again at each YsdkContext.init.
     */
    public static UserListener listener;

    public static UserModule get() {
        return (UserModule) ModuleManager.getInstance().getModule("user");
    }

    @Override
    public void init() {
        name = "user";
    }

    @Override
    public void selfCheck() {
        // nothing to declare: the platform modules check what their apps need
    }

    public void login(ePlatform platform) {
        ModuleBase module = ModuleManager.getInstance().getModule(platform == ePlatform.QQ ? "user_qq" : "user_wx");
        if (module instanceof PlatformLogin) {
            ((PlatformLogin) module).login();
        } else {
            onLogin(UserLoginRet.failed(platform.val, -1, platform + " login is not loaded, check its app id"));
        }
    }

    public void autoLogin() {
        UserLoginRet record = UserApi.getInstance().getLoginRecord();
        onLogin(isValid(record) ? record : UserLoginRet.failed(0, -3, "no valid login record"));
    }

    /**
     * The user info kept from the last login, when it was on this platform.
     */
    public void queryUserInfo(ePlatform platform) {
        UserLoginRet record = UserApi.getInstance().getLoginRecord();
        if (!isValid(record) || record.platform != platform.val) {
            record = UserLoginRet.failed(platform.val, -3, "no user info on " + platform);
        }
        if (listener != null) {
            listener.onUserInfoNotify(record);
        }
    }

    public void onLogin(UserLoginRet ret) {
        if (ret.flag == 0) {
            UserApi.getInstance().saveLoginRecord(ret);
        }
        if (listener != null) {
            listener.onLoginNotify(ret);
        }
    }

    private static boolean isValid(UserLoginRet record) {
        return record.platform != 0 && !StringUtil.isEmpty(record.open_id) && !StringUtil.isEmpty(record.getAccessToken());
    }
}
