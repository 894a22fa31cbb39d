/*
 * Checks SpeedMeter against DownloadStats as SystemClock.sleep advances Robolectric's clock: speed
 * is the bytes reported in the last two seconds divided by two seconds, recomputed at most every
 * 200 ms, and downloadTime adds up the elapsed time.
 */
package com.tencent.hlyyb.downloader.task;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedMeterTest {

    @Test
    public void speedCountsLastTwoSecondsAndTimeAddsUp() {
        DownloadStats stats = new DownloadStats();
        SpeedMeter meter = new SpeedMeter(stats);
        meter.reset();

        SystemClock.sleep(500);
        meter.update(3000, 3000);
        // 3000 bytes in the window over 2 s gives 1500; adding 1000 more gives 4000 / 2 = 2000.
        assertEquals(1500, stats.speed);
        SystemClock.sleep(500);
        meter.update(1000, 1000);
        assertEquals(2000, stats.speed);

        // within 200 ms of the last computation the speed stays
        SystemClock.sleep(100);
        meter.update(5000, 5000);
        assertEquals(2000, stats.speed);

        // every sample is now older than 2 s
        SystemClock.sleep(2500);
        meter.update(0, 0);
        assertEquals(0, stats.speed);
        // 500 + 500 + 100 + 2500 = 3600 ms.
        assertEquals(3600, stats.downloadTime);
    }
}
