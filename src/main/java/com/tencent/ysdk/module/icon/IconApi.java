package com.tencent.ysdk.module.icon;

/**
 * The game-icon part of the platform SDK.
 */
public class IconApi {

    /**
     * The version of the game-icon pages this SDK serves, told to pages in the browser's user agent.
     */
    private static final int ICON_VERSION = 1;

    private static final IconApi instance = new IconApi();

    public static IconApi getInstance() {
        return instance;
    }

    public int getIconVersion() {
        return ICON_VERSION;
    }
}
