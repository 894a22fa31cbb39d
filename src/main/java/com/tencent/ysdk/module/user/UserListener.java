package com.tencent.ysdk.module.user;

/**
 * The game's listener for the user module, set through UserApi.setUserListener: the result of each
 * login (flag 0 on success) and the answer to YSDKApi.queryUserInfo.
 */
public interface UserListener {
    void onLoginNotify(UserLoginRet ret);

    void onUserInfoNotify(UserLoginRet info);
}
