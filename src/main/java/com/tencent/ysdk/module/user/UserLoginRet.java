package com.tencent.ysdk.module.user;

/**
 * A login record: the platform (0 none, 1 QQ, 2 WeChat), the user's open id on it and the access
 * token. As a login result, flag is 0 on success, else -1 (an error), -2 (cancelled) or -3 (no
 * valid login record for the auto-login, or no user info), with msg telling why.
 */
public class UserLoginRet {

    public int platform;
    public String open_id;
    private final String accessToken;
    public int flag;
    public String msg = "";

    public UserLoginRet(int platform, String openId, String accessToken) {
        this.platform = platform;
        this.open_id = openId;
        this.accessToken = accessToken;
    }

    public static UserLoginRet failed(int platform, int flag, String msg) {
        UserLoginRet ret = new UserLoginRet(platform, "", "");
        ret.flag = flag;
        ret.msg = msg;
        return ret;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
