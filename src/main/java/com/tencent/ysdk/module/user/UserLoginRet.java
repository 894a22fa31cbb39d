package com.tencent.ysdk.module.user;

/**
 * A login record: the platform (0 none, 1 QQ, 2 WeChat), the user's open id on it and the access
 * token.
 */
public class UserLoginRet {

    public int platform;
    public String open_id;
    private final String accessToken;

    public UserLoginRet(int platform, String openId, String accessToken) {
        this.platform = platform;
        this.open_id = openId;
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
