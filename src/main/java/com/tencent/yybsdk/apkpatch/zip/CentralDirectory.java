/*
 * The end-of-central-directory record: where the central directory starts, how long it is and
 * how many entries it holds.
 */
package com.tencent.yybsdk.apkpatch.zip;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipException;

public class CentralDirectory {
    public int entryCount;
    public int centralDirSize;
    public int centralDirOffset;

    /**
     * Parses the record at the buffer's position.
     */
    public void parse(ByteBuffer eocd) throws ZipException {
        eocd.order(ByteOrder.LITTLE_ENDIAN);
        int start = eocd.position();
        if (eocd.remaining() < 22 || eocd.getInt(start) != 0x06054b50) {
            throw new ZipException("no end of central directory record");
        }
        entryCount = eocd.getShort(start + 10) & 0xffff;
        centralDirSize = eocd.getInt(start + 12);
        centralDirOffset = eocd.getInt(start + 16);
    }
}
