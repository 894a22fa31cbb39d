/*
 * The working files of one patch job, kept beside the new APK: the merging APK that is renamed to
 * the new APK at the end, and for the bsdiff path the inflated old entries and the patched new
 * entries.
 */
package com.tencent.yybsdk.apkpatch;

public class PatchFilePaths {
    private final String oldApkPath;
    private final String newApkPath;

    public PatchFilePaths(String oldApkPath, String newApkPath) {
        this.oldApkPath = oldApkPath;
        this.newApkPath = newApkPath;
    }

    public String getOldApkPath() {
        return oldApkPath;
    }

    public String getMergingApkPath() {
        return newApkPath + ".merging";
    }

    public String getOldEntryPath() {
        return newApkPath + ".oldentry";
    }

    public String getNewEntryPath() {
        return newApkPath + ".newentry";
    }
}
