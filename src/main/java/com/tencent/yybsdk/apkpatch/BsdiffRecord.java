/*
 * An old entry that bspatch reads: where its stored data lies in the old APK, how it is stored
 * and its sizes. Inflated in record order, the entries make up the old-entry file.
 */
package com.tencent.yybsdk.apkpatch;

public class BsdiffRecord {
    public int entryOffset;
    /**
     * 0 stored, 8 deflated.
     */
    public byte compressMethod;
    public int compressedSize;
    public int uncompressedSize;
}
