/*
 * Figures of one download that SpeedMeter keeps up to date.
 */
package com.tencent.hlyyb.downloader.task;

public final class DownloadStats {
    /**
     * Active download time in ms.
     */
    public long downloadTime = 0L;
    /**
     * Bytes per second over the last 2 s.
     */
    public int speed = 0;
}
