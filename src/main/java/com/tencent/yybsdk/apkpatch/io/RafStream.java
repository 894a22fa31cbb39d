/*
 * An input stream over a file that can be positioned and limited: after seek and setLimit, reads
 * return at most limit bytes from that position and then end.
 */
package com.tencent.yybsdk.apkpatch.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RafStream extends InputStream {
    private final RandomAccessFile file;
    private long remaining = Long.MAX_VALUE;

    public RafStream(String path) throws IOException {
        file = new RandomAccessFile(path, "r");
    }

    public void seek(long position) throws IOException {
        file.seek(position);
    }

    public void setLimit(long limit) {
        remaining = limit;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int n = file.read(b, off, (int) Math.min(len, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
