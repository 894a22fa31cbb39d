/*
 * The progress of one patch job that ProgressStore keeps across runs. The merge path (32) counts
 * written entries and the output position; the bsdiff path (64) keeps its procedure (0 inflating
 * old entries, 1 bspatch, 2 bspatch done, 3 deflating done) and the bspatch positions.
 */
package com.tencent.yybsdk.apkpatch;

import java.io.Serializable;

public class PatchProgress implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String oldApkPath;
    public final String patchPath;
    public final String newApkPath;
    public final short algorithm;
    /**
     * 2 running, 3 pausing, 4 paused, 6 canceled, 7 succeeded, 8 failed.
     */
    public int status;
    public int successEntryCount;
    public long successFilePosition;
    public int procedure;
    public int assembledCount;
    public int bsdiffPercent;
    public long bsdiffOldPosition;
    public long bsdiffNewPosition;
    public int totalPercent;

    public PatchProgress(String oldApkPath, String patchPath, String newApkPath, short algorithm) {
        this.oldApkPath = oldApkPath;
        this.patchPath = patchPath;
        this.newApkPath = newApkPath;
        this.algorithm = algorithm;
    }
}
