/*
 * Exercises TaskState, which holds a download's total size, its segments and peak figures, and
 * serializes them to a pipe-separated record. A record holds a version, the size, three numbers,
 * ';'-separated segments written as id,parent,start,saved,end, and further fields; it parses and
 * serializes back unchanged, and the byte counters sum over main and extra segments.
 * acquireSegment hands workers the root, then splits of a busy segment, then extras. tryAddSegment
 * and addSegment decide which ranges enter the state, and M, the configured minimum segment size,
 * gates splits.
 */
package com.tencent.hlyyb.downloader.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.hlyyb.downloader.config.DownloaderConfig;
import com.tencent.hlyyb.downloader.task.segment.Segment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskStateTest {

    private static final long M = DownloaderConfig.minSegmentSize();

    @Test
    public void recordRoundTripsAndSumsProgress() {
        // Segment 0 covers 0..5000 saved to 3000, segment 1 covers 5000..10000 saved to 7000, and
        // extra 10000 covers 1000..2000 saved to 1500, with peak 4096;3 at the end.
        String record = "3.0|10000|5|6|7|0,-1,0,3000,5000;1,0,5000,7000,10000|null|http://a/x|null"
                + "|10000,10000,1000,1500,2000|4096;3";
        TaskState state = new TaskState(record);
        assertTrue(state.valid);
        assertEquals(record, state.serialize());

        // main 3000 + 2000 saved, less the extra span 1000, plus its 500 saved
        assertEquals(4500, state.getSavedBytes());
        assertEquals(500, state.getExtraBytes());
        state.findSegmentById(0).currentPos = 4000;
        // Written bytes follow currentPos: moving segment 0 from 3000 to 4000 makes 5500, while
        // the saved total stays 4500.
        assertEquals(5500, state.getWrittenBytes());
        assertEquals(4500, state.getSavedBytes());

        state.findSegmentById(1).savedPos = 8000;
        assertEquals(1000, state.getSessionBytes());
        assertFalse(state.isComplete());
        state.findSegmentById(0).savedPos = 5000;
        state.findSegmentById(1).savedPos = 10000;
        state.findSegmentById(10000).savedPos = 2000;
        // With all three segments, the extra one included, saved to their ends, the state is
        // complete.
        assertTrue(state.isComplete());

        // 400 leaves the peak bytes at 4096, while the count becomes 5.
        state.updatePeak(400, 5);
        assertEquals(4096, state.getPeakBytes());
        assertEquals(5, state.getPeakCount());
    }

    @Test
    public void workersClaimRootThenSplitHalvesThenExtras() {
        TaskState state = new TaskState(null);
        assertTrue(state.valid);
        state.totalSize = 8 * M;

        // The first claim on an empty layout covers the whole file and gets id 0 once added.
        Segment root = state.acquireSegment();
        assertTrue(root.inUse);
        assertTrue(state.tryAddSegment(root));
        assertEquals(0, root.id);
        assertEquals(8 * M, root.endPos);

        // With the root busy, the next claim starts at the midpoint of its range, 4M of 0..8M, and
        // names the root as parent; adding it takes the next id and cuts the root's end to 4M.
        Segment half = state.acquireSegment();
        assertEquals(4 * M, half.startPos);
        assertEquals(0, half.parentId);
        assertTrue(state.tryAddSegment(half));
        assertEquals(1, half.id);
        assertEquals(4 * M, root.endPos);

        // A released, unfinished segment is handed out again before any new split.
        root.inUse = false;
        assertSame(root, state.acquireSegment());

        root.currentPos = root.endPos;
        half.currentPos = half.endPos;
        // Once both main segments are finished, an extra is handed out, and extras are numbered
        // from 10000.
        state.addSegment(new Segment(state, 100, 100, 100, 200));
        Segment extra = state.acquireSegment();
        assertEquals(10000, extra.id);
        assertTrue(extra.inUse);
        // Nothing free and nothing to split yields null.
        assertNull(state.acquireSegment());
    }

    @Test
    public void splitNeedsMoreThanTwiceMinSegmentSize() {
        // An in-use root over exactly 2M does not split, since each half would be only M.
        TaskState state = new TaskState("3.0|" + 2 * M + "|0|0|0|0,-1,0,0," + 2 * M + "|null");
        state.findSegmentById(0).inUse = true;
        assertNull(state.acquireSegment());

        // At 2M + 2 the split starts at the midpoint, M + 1.
        state.totalSize = 2 * M + 2;
        state.findSegmentById(0).endPos = 2 * M + 2;
        assertEquals(M + 1, state.acquireSegment().startPos);
    }

    @Test
    public void tryAddSegmentRefusals() {
        TaskState state = new TaskState("3.0|" + 8 * M + "|0|0|0|0,-1,0,0," + 4 * M + ";1,0," + 4 * M
                + "," + 4 * M + "," + 8 * M + "|null");
        // With segments 0 at 0..4M and 1 at 4M..8M, a range reaching past its parent's end into
        // segment 1 is refused and the parent is left as it was.
        Segment overlapping = new Segment(state, 2 * M, 2 * M, 2 * M, 6 * M);
        overlapping.parentId = 0;
        assertFalse(state.tryAddSegment(overlapping));
        assertEquals(4 * M, state.findSegmentById(0).endPos);

        // Starting at M/2 would leave the parent only M/2, under the minimum, so this is refused;
        // an open-ended range (end -1) is refused as well.
        Segment tooClose = new Segment(state, M / 2, M / 2, M / 2, 4 * M);
        tooClose.parentId = 0;
        assertFalse(state.tryAddSegment(tooClose));
        assertFalse(state.tryAddSegment(new Segment(state, 0, 0, 0, -1)));

        Segment fits = new Segment(state, 2 * M, 2 * M, 2 * M, 4 * M);
        fits.parentId = 0;
        // A range inside the parent from 2M to 4M takes the next main id, 2, and trims the parent
        // to end at 2M.
        assertTrue(state.tryAddSegment(fits));
        assertEquals(2, fits.id);
        assertEquals(2 * M, state.findSegmentById(0).endPos);
    }

    @Test
    public void addSegmentKeepsLongerRangeUnderExistingId() {
        TaskState state = new TaskState(null);
        state.addSegment(new Segment(state, 100, 100, 100, 200));
        state.addSegment(new Segment(state, 300, 300, 300, 400));
        // Extras get ids 10000 and 10001 in the order they are added.
        assertEquals(10001, state.findSegmentById(10001).id);

        // A longer range from 10000's start replaces its end under that id; the shorter range, the
        // open end (-1) and the empty range add nothing, so no 10002 exists.
        state.addSegment(new Segment(state, 100, 100, 100, 250));
        state.addSegment(new Segment(state, 100, 100, 100, 150));
        state.addSegment(new Segment(state, 500, 500, 500, -1));
        state.addSegment(new Segment(state, 600, 600, 600, 600));
        assertEquals(250, state.findSegmentById(10000).endPos);
        assertNull(state.findSegmentById(10002));
        assertTrue(state.serialize().contains("|10000,10000,100,100,250;10001,10001,300,300,400|"));
    }

    @Test
    public void invalidRecordsLeaveStateInvalid() {
        // Each invalid record differs from this valid one in one place: an older version, too few
        // fields, a non-numeric size, a malformed segment, or a different trailing part.
        assertTrue(new TaskState("3.0|100|0|0|0|0,-1,0,0,100|null").valid);
        assertFalse(new TaskState("2.0|100|0|0|0|0,-1,0,0,100|null").valid);
        assertFalse(new TaskState("3.0|100|0|0|0").valid);
        assertFalse(new TaskState("3.0|1x0|0|0|0|0,-1,0,0,100|null").valid);
        assertFalse(new TaskState("3.0|100|0|0|0|0,-1,0,0,100;0,-1,0,x|null").valid);
        assertFalse(new TaskState("3.0|100|0|0|0|0,-1,0,0,100|null|a|b|0,-1,0,0,1|7").valid);
    }
}
