/*
 * The end-of-central-directory record: where the central directory starts, how long it is and
 * how many entries it holds.
 */
package com.tencent.yybsdk.apkpatch.zip;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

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
        if (eocd.remaining() < ZipFile.ENDHDR || eocd.getInt(start) != ZipFile.ENDSIG) {
            throw new ZipException("no end of central directory record");
        }
        entryCount = eocd.getShort(start + ZipFile.ENDTOT) & 0xffff;
        centralDirSize = eocd.getInt(start + ZipFile.ENDSIZ);
        centralDirOffset = eocd.getInt(start + ZipFile.ENDOFF);
    }
}
