/*
 * Downloader settings read by the task parts.
 */
package com.tencent.hlyyb.downloader.config;

public final class DownloaderConfig {
    /**
     * Expected ms between two speed samples. SpeedMeter keeps at most 2000 / sampleInterval + 2
     * samples.
     */
    public static int sampleInterval = 500;

    /**
     * Smallest range a split may leave on either side, in bytes.
     */
    public static long minSegmentSize() {
        return 512 * 1024L;
    }
}
