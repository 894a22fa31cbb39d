/*
 * One byte range of a download: startPos to endPos (-1 for a range that runs to the task's total
 * size), with currentPos for what has been written and savedPos for what has been saved. The
 * encoded text is "id,parentId,startPos,savedPos,endPos". A range read back from it resumes at
 * its saved position.
 */
package com.tencent.hlyyb.downloader.task.segment;

import com.tencent.hlyyb.downloader.task.TaskState;

public final class Segment {
    /**
     * -1 until TaskState registers the segment.
     */
    public int id = -1;
    /**
     * Id of the segment this one was split from, or -1 for a root.
     */
    public int parentId = -1;
    public long startPos;
    public long currentPos;
    public long savedPos;
    public long endPos;
    public boolean inUse = false;
    /**
     * False when the encoded text could not be read.
     */
    public boolean valid = false;

    public Segment(TaskState state, String encoded) {
        try {
            String[] fields = encoded.split(",");
            if (fields.length != 5) {
                return;
            }

            this.id = Integer.parseInt(fields[0]);
            this.parentId = Integer.parseInt(fields[1]);
            this.startPos = Long.parseLong(fields[2]);
            this.savedPos = Long.parseLong(fields[3]);
            this.currentPos = this.savedPos;
            this.endPos = Long.parseLong(fields[4]);
            this.valid = true;
        } catch (NumberFormatException numberFormatException) {
            this.valid = false;
        }
    }

    public Segment(TaskState state, long startPos, long currentPos, long savedPos, long endPos) {
        this.startPos = startPos;
        this.currentPos = currentPos;
        this.savedPos = savedPos;
        this.endPos = endPos;
        this.valid = true;
    }

    /**
     * Holds neither '|' nor ';', the separators of the TaskState record.
     */
    public final String encode() {
        return this.id + "," + this.parentId + "," + this.startPos + "," + this.savedPos + "," + this.endPos;
    }
}
