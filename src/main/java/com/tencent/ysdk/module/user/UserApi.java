package com.tencent.ysdk.module.user;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.libware.util.SharedPrefsUtil;
import com.tencent.ysdk.module.user.impl.UserModule;

/**
 * The user part of the platform SDK. The record of the last login is kept in the SDK's
 * preferences, so it outlives the process. Logins run in the "user" module (UserModule), which
 * signs in through the "user_qq" or "user_wx" module; each result goes to the UserListener.
 */
public class UserApi {

    private static final UserApi instance = new UserApi();

    public static UserApi getInstance() {
        return instance;
    }

    /**
     * The stored record, or an empty one (platform 0, empty id and token) when none is stored.
     */
    public UserLoginRet getLoginRecord() {
        return new UserLoginRet((Integer) SharedPrefsUtil.get("login_platform", 0),
                (String) SharedPrefsUtil.get("login_open_id", ""),
                (String) SharedPrefsUtil.get("login_access_token", ""));
    }

    public void saveLoginRecord(UserLoginRet ret) {
        SharedPrefsUtil.save("login_platform", ret.platform);
        SharedPrefsUtil.save("login_open_id", ret.open_id);
        SharedPrefsUtil.save("login_access_token", ret.getAccessToken());
    }

    public void setUserListener(UserListener listener) {
        UserModule.listener = listener;
    }

    /**
     * Signs in through the platform's app (QQ or WeChat); the result comes to the listener.
     */
    public void login(ePlatform platform) {
        UserModule.get().login(platform);
    }

    /**
     * Logs in again with the stored login record; without a valid one the result is flag -3.
     */
    public void autoLogin() {
        UserModule.get().autoLogin();
    }
}
