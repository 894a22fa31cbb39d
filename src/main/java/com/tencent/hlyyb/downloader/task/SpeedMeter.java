/*
 * Tracks a download's active time and a rolling speed, writing both into the shared DownloadStats
 * object. Each update() adds the time since the previous call to stats.downloadTime and stores the
 * new bytes as an aged sample. The speed is the byte total of samples no older than 2000 ms,
 * divided over that 2 s window. reset() sets the first tick, so the first interval is measured
 * from it rather than from zero.
 */
package com.tencent.hlyyb.downloader.task;

import android.os.SystemClock;

import com.tencent.hlyyb.downloader.config.DownloaderConfig;

import java.util.LinkedList;
import java.util.List;

public class SpeedMeter {
    private DownloadStats stats;
    private long lastTickTime = 0;
    private long startTime = 0;
    private long endTime = 0;
    private int totalBytes = 0;
    private long lastSampleTime = 0;
    private long lastRateTime = 0;
    private int currentSpeed = 0;
    /**
     * Byte samples with their age in ms. Stale entries are reused rather than removed, so the list
     * only grows up to the cap in update().
     */
    private List<SpeedSample> samples = new LinkedList<>();

    public SpeedMeter(DownloadStats stats) {
        this.stats = stats;
    }

    public final void reset() {
        this.lastTickTime = SystemClock.elapsedRealtime();
        this.startTime = 0;
        this.endTime = 0;
    }

    public final void markStart() {
        this.startTime = System.currentTimeMillis();
    }

    public final void markEnd() {
        this.endTime = System.currentTimeMillis();
    }

    public final long getElapsed() {
        return this.endTime - this.startTime;
    }

    public final void update(int newBytes, int totalBytes) {
        this.totalBytes += totalBytes;

        long currentTick = SystemClock.elapsedRealtime();
        long elapsed = currentTick - this.lastTickTime;
        this.lastTickTime = currentTick;

        this.stats.downloadTime += elapsed;

        // Zero or negative byte counts still add to the timing but are never stored as samples.
        boolean skipSample = newBytes <= 0;
        long now = SystemClock.elapsedRealtime();
        int sampleSetElapsed = (int)(now - this.lastSampleTime);
        this.lastSampleTime = now;

        boolean needCalculate;
        if (this.samples.size() == 0) {
            if (!skipSample) {
                this.samples.add(new SpeedSample(newBytes));
            }

            needCalculate = true;
        } else {
            // a sample older than the 2 s window is reused for the new bytes
            for (SpeedSample sample : this.samples) {
                // Only the first stale sample is overwritten. Once skipSample is set, later stale
                // samples just keep ageing and stay out of the sum.
                sample.age += sampleSetElapsed;
                if (!skipSample && sample.age > 2000) {
                    sample.age = 0;
                    sample.bytes = newBytes;
                    skipSample = true;
                }
            }

            // Cap example: with an interval of 500 ms the limit is 2000/500+1 = 5, so the list
            // stops growing at 6 samples.
            if (!skipSample && this.samples.size() <= 2000 / DownloaderConfig.sampleInterval + 1) {
                this.samples.add(new SpeedSample(newBytes));
            }

            // The speed is recomputed at most every 200 ms. In between, stats.speed keeps the last
            // value.
            needCalculate = now - this.lastRateTime > 200L;
        }

        if (needCalculate) {
            int size = this.samples.size();
            if (size == 0) {
                this.currentSpeed = 0;
            } else {
                long windowBytes = 0L;

                for (SpeedSample sample : this.samples) {
                    if (sample.age <= 2000) {
                        windowBytes += sample.bytes;
                    }
                }
                // Example: fresh samples of 3000 and 1000 bytes give 4000*1000/2000 = 2000 bytes
                // per second.
                windowBytes *= 1000L;
                this.currentSpeed = (int)(windowBytes / 2000L);
            }
            this.lastRateTime = now;
        }
        this.stats.speed = this.currentSpeed;
    }
}
