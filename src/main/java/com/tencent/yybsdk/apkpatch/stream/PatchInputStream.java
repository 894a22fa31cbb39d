/*
 * The patch as a stream. Opened on the patch file it knows its path and length and records the
 * first read and the read that reaches the end into the task's statistics (statInfo) as the
 * download times. Wrapped around the decompressed patch it counts the position; its skip skips
 * exactly.
 */
package com.tencent.yybsdk.apkpatch.stream;

import com.tencent.yybsdk.apkpatch.report.PatchTaskInfo;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PatchInputStream extends FilterInputStream {
    private final String path;
    public long length;
    public long skippedLength;
    public long totalSize;
    public PatchTaskInfo statInfo;
    private long position;

    public PatchInputStream(String path) throws FileNotFoundException {
        super(new FileInputStream(path));
        this.path = path;
        length = totalSize = new File(path).length();
    }

    public PatchInputStream(InputStream in) {
        super(in);
        this.path = null;
    }

    public String getPath() {
        return path;
    }

    public long getPosition() {
        return position;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        count(b < 0 ? -1 : 1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        count(n);
        return n;
    }

    private void count(int n) {
        if (n <= 0) {
            return;
        }
        if (statInfo != null && position == 0) {
            statInfo.mDownloadStartTime = System.currentTimeMillis();
        }
        position += n;
        if (statInfo != null && position == length) {
            statInfo.mDownloadEndTime = System.currentTimeMillis();
        }
    }

    /**
     * Skips exactly n bytes, or throws EOFException.
     */
    @Override
    public long skip(long n) throws IOException {
        byte[] buffer = new byte[8192];
        for (long left = n; left > 0; ) {
            int read = read(buffer, 0, (int) Math.min(buffer.length, left));
            if (read < 0) {
                throw new EOFException("patch ends " + left + " bytes before the skip does");
            }
            left -= read;
        }
        skippedLength += n;
        return n;
    }
}
