/*
 * Applies the diff data of a bsdiff patch (format in PatchReader) to the old-entry file and
 * writes the new-entry file. Each record adds diffLength diff bytes to the old bytes at the old
 * position, appends extraLength bytes as they are, and moves the old position by diffLength plus
 * seek. After each record the positions go into the progress, and every entry whose end offset
 * is reached is reported. A resumed run reads past the records before the saved new position
 * without writing them, so its entries are reported again. cancel stops it between records.
 */
package com.tencent.yybsdk.apkpatch.bsdiff;

import com.tencent.yybsdk.apkpatch.PatchProgress;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class Bspatch {
    private volatile boolean canceled;

    public void cancel() {
        canceled = true;
    }

    /**
     * entryEnds are the end offsets of the new entries in the new-entry file; the last is its
     * size. Sets procedure 1 on start and 2 once the new-entry file is complete.
     */
    public void patch(String oldEntryPath, String newEntryPath, InputStream diff, int[] entryEnds,
            BspatchListener listener, PatchProgress progress) throws IOException {
        progress.procedure = 1;
        long newSize = entryEnds.length == 0 ? 0 : entryEnds[entryEnds.length - 1];
        long resumeAt = progress.bsdiffNewPosition;
        DataInputStream in = new DataInputStream(diff);
        byte[] data = new byte[65536];
        byte[] old = new byte[65536];
        try (RandomAccessFile oldFile = new RandomAccessFile(oldEntryPath, "r");
                RandomAccessFile newFile = new RandomAccessFile(newEntryPath, "rw")) {
            long oldPos = 0;
            long newPos = 0;
            int reported = 0;
            while (true) {
                while (reported < entryEnds.length && entryEnds[reported] <= newPos) {
                    listener.onProgress(reported++);
                }
                if (newPos >= newSize || canceled) {
                    break;
                }
                int diffLength = in.readInt();
                int extraLength = in.readInt();
                int seek = in.readInt();
                if (newPos < resumeAt) {
                    skipFully(in, (long) diffLength + extraLength);
                } else {
                    newFile.seek(newPos);
                    oldFile.seek(oldPos);
                    for (int left = diffLength; left > 0; ) {
                        int n = Math.min(left, data.length);
                        in.readFully(data, 0, n);
                        oldFile.readFully(old, 0, n);
                        for (int i = 0; i < n; i++) {
                            data[i] += old[i];
                        }
                        newFile.write(data, 0, n);
                        left -= n;
                    }
                    for (int left = extraLength; left > 0; ) {
                        int n = Math.min(left, data.length);
                        in.readFully(data, 0, n);
                        newFile.write(data, 0, n);
                        left -= n;
                    }
                }
                oldPos += diffLength + seek;
                newPos += diffLength + extraLength;
                progress.bsdiffOldPosition = oldPos;
                progress.bsdiffNewPosition = newPos;
                progress.bsdiffPercent = (int) (newPos * 100 / newSize);
            }
        }
        if (!canceled) {
            progress.procedure = 2;
        }
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) {
                throw new EOFException("diff ends early");
            }
            count -= n;
        }
    }
}
