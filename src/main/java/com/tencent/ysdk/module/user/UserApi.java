package com.tencent.ysdk.module.user;

import com.tencent.ysdk.libware.util.SharedPrefsUtil;

/**
 * The user part of the platform SDK. The record of the last login is kept in the SDK's
 * preferences, so it outlives the process.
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
}
