/*
 * Checks TimerUtil's timing of an event id with a sub id. Repeated start/stop intervals are
 * summed. A still-running entry is measured up to the time it is read. With no entry of its own,
 * an event id sums its sub events.
 */
package com.tencent.yybsdk.apkpatch.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimerUtilTest {

    @Test
    public void sumsIntervalsAndClosesRunningOne() throws Exception {
        TimerUtil timer = new TimerUtil();
        // Two 20 ms intervals around a 400 ms gap. The cost counts only the intervals, so it is at
        // least 40 and below 400.
        timer.startEvent(2, 10001);
        Thread.sleep(20);
        timer.stopEvent(2, 10001);
        Thread.sleep(400);
        timer.startEvent(2, 10001);
        Thread.sleep(20);
        timer.stopEvent(2, 10001);
        TimerEntry entry = timer.getEventStats(2, 10001);
        assertTrue(entry.getCost() >= 40 && entry.getCost() < 400);

        timer.startEvent(2, 10006);
        Thread.sleep(20);
        TimerEntry running = timer.getEventStats(2, 10006);
        assertTrue(running.getTotalTime() >= 20);
        // Two reads of a running entry must give the same end time.
        assertEquals(running.getEndTime(), timer.getEventStats(2, 10006).getEndTime());

        // No entry for (2, -1): the sub events are summed.
        TimerEntry all = timer.getEventStats(2);
        assertEquals(entry.getTotalTime() + running.getTotalTime(), all.getTotalTime());
        assertEquals(entry.getStartTime(), all.getStartTime());
        assertEquals(running.getEndTime(), all.getEndTime());
    }

    @Test
    public void refusesUnknownEvents() {
        TimerUtil timer = new TimerUtil();
        // Unknown ids (7, sub 9999) and a known sub id that was never started (10002) give null.
        // Event 3 gives an entry with zero total.
        timer.startEvent(7);
        timer.startEvent(2, 9999);
        assertNull(timer.getEventStats(7));
        assertNull(timer.getEventStats(2, 9999));
        assertNull(timer.getEventStats(2, 10002));
        assertEquals(0, timer.getEventStats(3).getTotalTime());
    }
}
