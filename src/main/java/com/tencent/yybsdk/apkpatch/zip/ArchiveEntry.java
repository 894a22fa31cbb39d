/*
 * One entry of an ApkArchive as its central directory gives it, with the offset of its stored
 * data behind the local header.
 */
package com.tencent.yybsdk.apkpatch.zip;

public class ArchiveEntry {
    public byte[] fileNameBytes;
    /**
     * 0 stored, 8 deflated.
     */
    public int compressionMethod;
    public int compressedSize;
    public int uncompressedSize;
    public int dataOffset;
}
