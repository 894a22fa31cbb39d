/*
 * Runs after a patch run ends: fills and sends the task's statistics, then tells the patch
 * listener the final status.
 */
package com.tencent.yybsdk.apkpatch;

public class StatsReportTask implements Runnable {
    private final PatchTask task;
    private final ApkPatchInfo apkPatchInfo;

    public StatsReportTask(PatchTask task, ApkPatchInfo apkPatchInfo) {
        this.task = task;
        this.apkPatchInfo = apkPatchInfo;
    }

    @Override
    public void run() {
        try {
            task.fillPatchInfo(apkPatchInfo);
        } finally {
            task.reportStatus();
        }
    }
}
