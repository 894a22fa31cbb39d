package com.tencent.ysdk.framework.common;

/**
 * The platforms a user logs in on; val is the platform number of a login record (UserLoginRet).
 */
public enum ePlatform {
    QQ(1), WX(2);

    public final int val;

    ePlatform(int val) {
        this.val = val;
    }
}
