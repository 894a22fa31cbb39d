package com.lanvelor.fnsdk.platform;

/**
 * The channel's switches; a game sets them before it initialises the channel.
 */
public class FNConfigYYB {
    /**
     * On: a local image is shared through the platform SDK (YYBShareWrapper) instead of the QQ /
     * WeChat share channel.
     */
    public static boolean useYYBShare = false;

    /**
     * On: a finished payment is reported only on the day of the first login; off: every time.
     */
    public static boolean isLogPayJustFirstDay = false;
}
