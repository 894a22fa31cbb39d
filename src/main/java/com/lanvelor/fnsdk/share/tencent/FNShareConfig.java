package com.lanvelor.fnsdk.share.tencent;

/**
 * The QQ share channel's setting: the game sets its QQ app id before the first share.
 */
public class FNShareConfig {
    public static String qqAppId = "";
}
