/*
 * What one patch job needs: the old APK, the new APK to build, the patch stream and the algorithm
 * (32 merge, 64 bsdiff). statKey carries the statistics parameters of the report; taskId names
 * the job in logs.
 */
package com.tencent.yybsdk.apkpatch;

import com.tencent.yybsdk.apkpatch.stream.PatchInputStream;

public class PatchTaskParams {
    public String taskId;
    public String oldApkPath;
    public String newApkPath;
    public short algorithm;
    public com.tencent.yybsdk.apkpatch.report.PatchTaskParams statKey;
    /**
     * The gzip patch file; a resumed job needs a fresh stream on the same file.
     */
    public PatchInputStream patchStream;
}
