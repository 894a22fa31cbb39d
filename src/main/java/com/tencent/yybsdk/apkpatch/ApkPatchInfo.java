/*
 * The state of one patch run: the patch reader and its header, the old APK opened either way, the
 * merging output, and for the bsdiff path the records, workers, their IO pool and bspatch.
 */
package com.tencent.yybsdk.apkpatch;

import com.tencent.yybsdk.apkpatch.bsdiff.Bspatch;
import com.tencent.yybsdk.apkpatch.io.RafStream;
import com.tencent.yybsdk.apkpatch.stream.PatchInputStream;
import com.tencent.yybsdk.apkpatch.worker.IOPool;
import com.tencent.yybsdk.apkpatch.worker.TaskExecutor;
import com.tencent.yybsdk.apkpatch.zip.ApkArchive;

import java.util.List;

public class ApkPatchInfo {
    PatchInputStream patchStream;
    PatchReader reader;
    PatchReader.Header header;
    int flag;
    ApkArchive oldApk;
    RafStream oldApkStream;
    ApkOutputStream output;
    /** Set once init got as far as the output, so a missing merging file then counts. */
    boolean initialized;
    PatchReader.Entry entry;
    PatchReader.Entry entry64;
    List bsdiffRecords;
    List compressRecords;
    TaskExecutor executor;
    IOPool ioPool;
    Bspatch bspatch;
}
