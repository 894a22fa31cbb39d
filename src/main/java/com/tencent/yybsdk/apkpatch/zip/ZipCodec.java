/*
 * Byte-order help for ZIP fields read through Java's big-endian readers.
 */
package com.tencent.yybsdk.apkpatch.zip;

public class ZipCodec {
    /**
     * ZIP and APK signing block sizes are little-endian; RandomAccessFile.readLong reads
     * big-endian, so the bytes of what it returns are reversed to give the size.
     */
    public static long normalizeSize(long size) {
        return Long.reverseBytes(size);
    }
}
