/*
 * Writes the new APK into the merging file at a tracked position. The file is not truncated, so a
 * resumed merge continues in the data an earlier run wrote, and a skipped range keeps what a
 * deflate worker writes there.
 */
package com.tencent.yybsdk.apkpatch;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class ApkOutputStream implements Closeable {
    private final RandomAccessFile file;
    private long position;

    public ApkOutputStream(String path) throws FileNotFoundException {
        file = new RandomAccessFile(path, "rw");
    }

    public void writeLocalHeader(PatchReader.LocalHeader header) throws IOException {
        file.write(header.raw);
        position += header.raw.length;
    }

    public void writeDataDescriptor(PatchReader.DataDescriptor descriptor) throws IOException {
        file.write(descriptor.raw);
        position += descriptor.raw.length;
    }

    public void write(ByteBuffer data) throws IOException {
        int length = data.remaining();
        file.write(data.array(), data.arrayOffset() + data.position(), length);
        data.position(data.limit());
        position += length;
    }

    public void skipBytes(int count) throws IOException {
        seek(position + count);
    }

    public void seek(long newPosition) throws IOException {
        file.seek(newPosition);
        position = newPosition;
    }

    public long getPosition() {
        return position;
    }

    public void sync() throws IOException {
        file.getFD().sync();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
