/*
 * Holds the resumable progress of one download as two lists of byte-range segments and round-trips
 * it through a pipe-separated text record. Worker threads call acquireSegment() to claim a free
 * range or a half of the largest unfinished range. They then register new split halves with
 * tryAddSegment(), while addSegment() merges ranges into the separate extra list. Progress sums
 * read savedPos for persisted totals and currentPos for in-memory totals, subtracting the spans
 * covered by extra segments. Each list is guarded by synchronizing on the list itself, and
 * serialize() writes exactly the layout the constructor parses.
 */
package com.tencent.hlyyb.downloader.task;

import android.text.TextUtils;

import com.tencent.hlyyb.downloader.config.DownloaderConfig;
import com.tencent.hlyyb.downloader.task.segment.Segment;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class TaskState {
    /**
     * Stays -1 until the size is known. Open-ended segments (endPos -1) use this value as their
     * end.
     */
    public long totalSize = -1L;
    /**
     * Saved-byte total at load time, so getSessionBytes() reports only what has been saved since.
     */
    private long baseDownloaded = 0L;
    public volatile long fileOffset = 0L;
    volatile long bufferOffset = 0L;
    volatile long cacheOffset = 0L;
    private String primaryUrl = "";
    private String secondaryUrl = "";
    /**
     * Set true only when the constructor reaches its end. An empty or null record also counts as
     * valid, with default values.
     */
    public boolean valid = false;
    /**
     * Main segments. Ids assigned by tryAddSegment equal the list index at the time of insertion.
     */
    private List<Segment> segments = new LinkedList<>();
    /**
     * Extra segments, with ids starting at 10000 as assigned in addSegment.
     */
    private List<Segment> extraSegments = new LinkedList<>();
    private volatile long peakBytes = 0L;
    private volatile int peakCount = 0;

    /**
     * Expected layout:
     * 3.0|totalSize|fileOffset|bufferOffset|cacheOffset|seg;seg|placeholder|primaryUrl|secondaryUrl|seg;seg|peakBytes;peakCount.
     * Fields 7 to 10 are optional and field 6 is never read. Any early return leaves valid false.
     */
    public TaskState(String record) {
        this.valid = false;

        try {
            if (!TextUtils.isEmpty(record)) {
                String[] parts = record.split("\\|");
                if (parts == null) {
                    return;
                }
                if (parts.length == 0) {
                    return;
                }
                // Any other version tag rejects the whole record.
                if (!parts[0].equals("3.0")) {
                    return;
                }
                if (parts.length < 7) {
                    return;
                }

                try {
                    this.totalSize = Long.parseLong(parts[1]);
                    this.fileOffset = Long.parseLong(parts[2]);
                    this.bufferOffset = Long.parseLong(parts[3]);
                    this.cacheOffset = Long.parseLong(parts[4]);
                } catch (NumberFormatException numberFormatException) {
                    numberFormatException.printStackTrace();
                    return;
                }

                for (String segmentRecord : parts[5].split(";")) {
                    Segment segment = new Segment(this, segmentRecord);
                    // One bad main segment discards every main segment and aborts, leaving the
                    // state invalid.
                    if (!segment.valid) {
                        this.segments.clear();
                        return;
                    }

                    this.segments.add(segment);
                }

                if (parts.length >= 9) {
                    this.setPrimaryUrl(parts[7]);
                    this.setSecondaryUrl(parts[8]);
                }

                if (parts.length >= 11) {
                    for (String segmentRecord : parts[9].split(";")) {
                        Segment segment = new Segment(this, segmentRecord);
                        if (segment.valid) {
                            this.extraSegments.add(segment);
                        } else {
                            this.extraSegments.clear();
                            break;
                        }
                    }

                    try {
                        String[] peak = parts[10].split(";");
                        // Missing or non-numeric peak data aborts the load as invalid, unlike a
                        // bad extra segment.
                        this.peakBytes = Long.parseLong(peak[0]);
                        this.peakCount = Integer.parseInt(peak[1]);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        return;
                    }

                }
            }

            // Taken only after all segments are in place, so the session count starts from the
            // loaded progress.
            this.baseDownloaded = this.calcDownloaded();
            this.valid = true;
        } catch (Exception exception) {
            this.valid = false;
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Returns a segment marked inUse, or null when every segment is busy or finished and the
     * largest remainder is too small to split. Claiming happens under the segments lock, so two
     * threads never get the same free segment.
     */
    private Segment pickSegment() {
        Segment picked;
        synchronized(this.segments){
            if (this.segments.size() == 0) {
                // With no segments yet, the whole file is offered as one range from offset 0 with
                // an open end. It joins the list only through tryAddSegment.
                picked = new Segment(this, 0L, 0L, 0L, -1L);
            } else {
                Segment longest = this.segments.get(0);
                picked = null;

                Iterator iterator = this.segments.iterator();

                while(iterator.hasNext()) {
                    Segment segment = (Segment)iterator.next();
                    // endPos -1 means the range runs to totalSize.
                    long end = segment.endPos != -1L ? segment.endPos : this.totalSize;
                    // The first idle segment with bytes left wins. The loop stops before that
                    // segment is compared as a split candidate.
                    if (!segment.inUse && end - segment.currentPos > 0L) {
                        picked = segment;
                        break;
                    }

                    long remaining = end - segment.currentPos;

                    long longestRemaining;
                    if (longest.endPos != -1L) {
                        longestRemaining = longest.endPos - longest.currentPos;
                    } else {
                        longestRemaining = this.totalSize - longest.currentPos;
                    }

                    if (remaining > longestRemaining) {
                        longest = segment;
                    }
                }

                // no free segment left: split the one with the most bytes remaining in half
                if (picked == null) {
                    long remaining;
                    if (longest.endPos != -1L) {
                        remaining = longest.endPos - longest.currentPos;
                    } else {
                        remaining = this.totalSize - longest.currentPos;
                    }

                    long start = longest.currentPos;
                    // A split happens only if each half would exceed minSegmentSize. Example:
                    // currentPos 1000 and endPos 9000 give remaining 8000 and middle 5000, so the
                    // new range covers 5000..9000.
                    if (remaining > DownloaderConfig.minSegmentSize() << 1) {
                        long middle = start + remaining / 2L;
                        // The new half is not added to segments here. tryAddSegment later inserts
                        // it and cuts the parent's end to the middle.
                        picked = new Segment(this, middle, middle, middle, longest.endPos);
                        picked.parentId = longest.id;
                    }
                }
            }

            if (picked != null) {
                picked.inUse = true;
            }
        }
        return picked;
    }

    /**
     * Returns the first idle extra segment whose currentPos has not reached endPos, marked inUse,
     * or null if there is none.
     */
    private Segment pickExtraSegment() {
        synchronized(this.extraSegments){
            Segment picked = null;
            Iterator iterator = this.extraSegments.iterator();

            while(iterator.hasNext()) {
                Segment segment = (Segment)iterator.next();
                if (!segment.inUse && segment.currentPos != segment.endPos) {
                    picked = segment;
                    break;
                }
            }

            if (picked != null) {
                picked.inUse = true;
            }

            return picked;
        }
    }

    /**
     * Sums persisted progress: savedPos - startPos over main segments, minus the full span of each
     * extra segment, plus each extra segment's saved part. Negative totals become 0. Example: main
     * saved 600 and one extra 100..300 saved to 250 give 600 - 200 + 150 = 550. isComplete()
     * compares this sum with totalSize.
     */
    private long calcSavedBytes() {
        long total = 0L;
        synchronized(this.segments){

            Segment segment;
            for(Iterator iterator = this.segments.iterator(); iterator.hasNext(); total += segment.savedPos - segment.startPos) {
                segment = (Segment)iterator.next();
            }
        }
        synchronized(this.extraSegments){
            Segment segment;
            Iterator iterator = this.extraSegments.iterator();

            while(iterator.hasNext()) {
                segment = (Segment)iterator.next();
                total -= segment.endPos - segment.startPos;
            }

            iterator = this.extraSegments.iterator();

            while(iterator.hasNext()) {
                segment = (Segment)iterator.next();
                total += segment.savedPos - segment.startPos;
            }

            if (total > 0L) {
                return total;
            }
        }

        return 0L;
    }


    /**
     * Plain saved total over both lists, with no subtraction of extra spans and no clamping. It is
     * used for the load baseline and for the session count.
     */
    private long calcDownloaded() {
        long total = 0L;
        synchronized(this.segments){

            Segment segment;
            for(Iterator iterator = this.segments.iterator(); iterator.hasNext(); total += segment.savedPos - segment.startPos) {
                segment = (Segment)iterator.next();
            }
        }
        synchronized(this.extraSegments){
            for (Segment segment : this.extraSegments) {
                total += segment.savedPos - segment.startPos;
            }

            return total;
        }
    }

    /**
     * Main segments are tried first. Extras are used only when no main segment is free or
     * splittable.
     */
    public final Segment acquireSegment() {
        Segment segment = this.pickSegment();
        return segment != null ? segment : this.pickExtraSegment();
    }

    /**
     * Searches the main list first, so an id present in both lists returns the main one.
     * Exceptions during iteration are swallowed and the search moves on.
     */
    public final Segment findSegmentById(int id) {
        try {
            synchronized(this.segments){
                Iterator iterator = this.segments.iterator();

                while(iterator.hasNext()) {
                    Segment segment = (Segment)iterator.next();
                    if (segment.id == id) {
                        return segment;
                    }
                }
            }
        } catch (Exception exception) {
        }

        try {
            synchronized(this.extraSegments){
                Iterator iterator = this.extraSegments.iterator();

                while(iterator.hasNext()) {
                    Segment segment = (Segment)iterator.next();
                    if (segment.id == id) {
                        return segment;
                    }
                }
            }
        } catch (Exception exception) {
        }

        return null;
    }

    /**
     * Keeps each of the two values at its maximum independently, and a stored 0 counts as unset.
     * Example: with 500 and 3 stored, updatePeak(400, 5) stores 500 and 5.
     */
    public final void updatePeak(long bytes, int count) {
        if (this.peakBytes != 0L && this.peakBytes > bytes) {
            bytes = this.peakBytes;
        }

        if (this.peakCount != 0 && this.peakCount > count) {
            count = this.peakCount;
        }

        this.peakBytes = bytes;
        this.peakCount = count;
    }

    public final void addSegment(Segment segment) {
        // Open-ended or empty ranges are ignored.
        if (segment.endPos != -1L) {
            if (segment.startPos >= segment.endPos) {
                return;
            }

            int index = -1;
            Segment existing = null;
            synchronized(this.extraSegments){
                for(int i = 0; i < this.extraSegments.size(); ++i) {
                    Segment candidate = this.extraSegments.get(i);
                    // Segments are matched by start offset only.
                    if (candidate.startPos == segment.startPos) {
                        existing = candidate;
                        index = i;
                        break;
                    }
                }

                if (existing != null) {
                    // The longer range is kept. Either way it takes the existing id and parentId
                    // and keeps the same list position.
                    if (segment.endPos <= existing.endPos) {
                        segment = existing;
                    }

                    segment.id = existing.id;
                    segment.parentId = existing.parentId;
                    this.extraSegments.remove(index);
                    this.extraSegments.add(index, segment);
                } else {
                    // New ids continue from the last entry: first 10000, then 10001 and so on.
                    // parentId is set to the same value.
                    int nextId = 10000;
                    if (this.extraSegments.size() > 0) {
                        nextId = this.extraSegments.get(this.extraSegments.size() - 1).id + 1;
                    }

                    segment.parentId = nextId;
                    segment.id = nextId;
                    this.extraSegments.add(segment);
                }
            }


        }
    }

    public final void setPrimaryUrl(String url) {
        boolean present = false;
        // Null, empty and the literal "null" (which serialize() writes for an empty URL) all
        // become empty.
        if (!TextUtils.isEmpty(url) && !url.equals("null")) {
            present = true;
        }

        if (!present) {
            url = "";
        }

        // The pipe is the record separator, so it is stripped to keep serialize() output
        // parseable.
        this.primaryUrl = url.replace("|", "");
    }

    /**
     * Sum of saved bytes in extra segments, narrowed to int after each addition.
     */
    public final int getExtraBytes() {
        int count = 0;

        synchronized(this.extraSegments){
            for (Segment segment : this.extraSegments) {
                count = (int) (count + (segment.savedPos - segment.startPos));
            }

            return count;
        }
    }

    public final void setSecondaryUrl(String url) {
        boolean present = false;
        if (!TextUtils.isEmpty(url) && !url.equals("null")) {
            present = true;
        }

        if (!present) {
            url = "";
        }

        // Same normalization as setPrimaryUrl.
        this.secondaryUrl = url.replace("|", "");
    }

    /**
     * Accepts only segments with no id yet (-1). A split half (parentId set) is inserted when
     * three things hold: its parent is unfinished, the parent's currentPos plus minSegmentSize
     * does not pass the half's start, and no other segment overlaps it. Otherwise only the very
     * first root segment is accepted.
     */
    public final boolean tryAddSegment(Segment segment) {
        if (segment.id == -1) {
            synchronized(this.segments){
                if (segment.parentId != -1) {
                    // Main ids equal list indices, so a parentId at or beyond the size cannot name
                    // an existing segment.
                    if (segment.parentId < this.segments.size()) {
                        Segment parent = null;
                        Iterator iterator = this.segments.iterator();

                        while(iterator.hasNext()) {
                            Segment current = (Segment)iterator.next();
                            if (current.id == segment.parentId) {
                                // Rejects when the parent is done or would keep less than
                                // minSegmentSize ahead of the split point.
                                if (current.currentPos >= current.endPos || current.currentPos + DownloaderConfig.minSegmentSize() > segment.startPos) {
                                    return false;
                                }

                                parent = current;
                            } else if (current.endPos > segment.startPos && current.startPos < segment.endPos) {
                                return false;
                            }
                        }

                        if (parent != null) {
                            // Example, assuming minSegmentSize is at most 4000: a parent 0..10000
                            // at currentPos 2000 in a one-item list and a half 6000..10000. The
                            // half gets id 1 and the parent now ends at 6000, so the ranges stay
                            // disjoint.
                            segment.id = this.segments.size();
                            parent.endPos = segment.startPos;
                            this.segments.add(segment);
                            return true;
                        }
                    }

                    return false;
                }

                if (this.segments.size() == 0) {
                    segment.id = 0;
                    // The root covers the whole file. If totalSize is still -1, it stays
                    // open-ended.
                    segment.endPos = this.totalSize;
                    this.segments.add(segment);
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Always writes all 11 fields, so a reloaded record goes through the optional URL, extra and
     * peak parsing. The trailing ';' of each list is removed, and field 6 is always the literal
     * "null".
     */
    public final String serialize() {
        StringBuilder builder = new StringBuilder();
        builder.append("3.0");
        builder.append("|");
        builder.append(this.totalSize);
        builder.append("|");
        builder.append(this.fileOffset);
        builder.append("|");
        builder.append(this.bufferOffset);
        builder.append("|");
        builder.append(this.cacheOffset);
        builder.append("|");
        synchronized(this.segments){
            for (Segment segment : this.segments) {
                builder.append(segment.encode()).append(";");
            }

            if (this.segments.size() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        }

        builder.append("|");
        builder.append("null");
        builder.append("|");
        // An empty URL is written as "null", which setPrimaryUrl turns back into empty on load.
        builder.append(TextUtils.isEmpty(this.primaryUrl) ? "null" : this.primaryUrl);
        builder.append("|");
        builder.append(TextUtils.isEmpty(this.secondaryUrl) ? "null" : this.secondaryUrl);
        builder.append("|");
        synchronized(this.extraSegments){
            for (Segment segment : this.extraSegments) {
                builder.append(segment.encode()).append(";");
            }

            if (this.extraSegments.size() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        }


        builder.append("|");
        builder.append(this.peakBytes + ";" + this.peakCount);
        return builder.toString();
    }

    /**
     * Returns the persisted-progress sum from calcSavedBytes.
     */
    public final long getSavedBytes() {
        return this.calcSavedBytes();
    }

    /**
     * True once that persisted sum equals a known, positive totalSize.
     */
    public final boolean isComplete() {
        return this.totalSize > 0L && this.totalSize == this.calcSavedBytes();
    }

    /**
     * Same formula as calcSavedBytes but using currentPos, so it includes bytes written in memory
     * that are not yet saved. Clamped at 0.
     */
    public final long getWrittenBytes() {
        long total = 0L;
        synchronized(this.segments){
            Segment segment;
            for(Iterator iterator = this.segments.iterator(); iterator.hasNext(); total += segment.currentPos - segment.startPos) {
                segment = (Segment)iterator.next();
            }
        }
        synchronized(this.extraSegments){
            Segment segment;
            Iterator iterator = this.extraSegments.iterator();

            while(iterator.hasNext()) {
                segment = (Segment)iterator.next();
                total -= segment.endPos - segment.startPos;
            }

            iterator = this.extraSegments.iterator();

            while(iterator.hasNext()) {
                segment = (Segment)iterator.next();
                total += segment.currentPos - segment.startPos;
            }

            if (total > 0L) {
                return total;
            }
        }

        return 0L;
    }

    /**
     * Saved total now minus the total captured when this state was built.
     */
    public final long getSessionBytes() {
        return this.calcDownloaded() - this.baseDownloaded;
    }

    public final long getPeakBytes() {
        return this.peakBytes;
    }

    public final int getPeakCount() {
        return this.peakCount;
    }

    @Override
    public final String toString() {
        return this.serialize();
    }
}
