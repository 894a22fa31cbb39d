/*
 * Tells the patch listener the progress, in percent, as it stood when the report was made: the
 * share of written entries for the merge path, the share of finished new entries for bsdiff.
 */
package com.tencent.yybsdk.apkpatch;

public class ProgressReportTask implements Runnable {
    private final PatchTask task;
    private final int percent;

    public ProgressReportTask(PatchTask task) {
        this.task = task;
        PatchReader.Header header = task.apkPatchInfo.header;
        percent = header.algorithm == 32 ? (int) (100L * task.progress.successEntryCount / header.entryCount) : task.progress.totalPercent;
    }

    @Override
    public void run() {
        task.listener.onProgressChanged(task.taskParams, percent);
    }
}
