package com.lanvelor.fnsdk.share.wechat;

/**
 * The WeChat share channel's setting: the game sets its WeChat app key before the first share.
 */
public class FNShareConfig {
    public static String wxAppKey = "";
}
