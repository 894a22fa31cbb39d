/*
 * A new entry that bspatch writes: its length in the new-entry file, where its stored data goes
 * in the new APK, the stored size and the deflate level (0 stores it as is).
 */
package com.tencent.yybsdk.apkpatch;

public class CompressRecord {
    public int length;
    public int dataOffset;
    public int compressedSize;
    public byte level;
}
