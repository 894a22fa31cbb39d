/*
 * What the caller of a PatchTask hears: each status change (2 running, 3 pausing, 4 paused,
 * 6 canceled, 7 succeeded, 8 failed, with the error code and message) and the progress in percent.
 * The final status arrives on the background thread after the stats are reported.
 */
package com.tencent.yybsdk.apkpatch;

public interface PatchListener {
    void onStatusChanged(PatchTaskParams params, int status, int errCode, String errMsg);

    void onProgressChanged(PatchTaskParams params, int percent);
}
