/*
 * Hears bspatch finish new entries. For each finished entry it schedules a DeflateTask from the
 * compress records, which writes the entry's stored data into the merging APK; then it reports
 * the share of finished entries to the patch listener.
 */
package com.tencent.yybsdk.apkpatch;

import com.tencent.yybsdk.apkpatch.bsdiff.BspatchListener;
import com.tencent.yybsdk.apkpatch.stat.BackgroundExecutor;
import com.tencent.yybsdk.apkpatch.task.DeflateTask;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class BspatchProgressListener implements BspatchListener {
    private final PatchTask task;
    private int[] entryEnds;
    private int scheduled;

    public BspatchProgressListener(PatchTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(int index) {
        if (index < 0) {
            return;
        }
        ApkPatchInfo info = task.apkPatchInfo;
        List records = info.compressRecords;
        if (entryEnds == null) {
            entryEnds = task.computeEntryOffsets(records);
        }
        try {
            for (; scheduled <= index; scheduled++) {
                CompressRecord record = (CompressRecord) records.get(scheduled);
                int start = scheduled == 0 ? 0 : entryEnds[scheduled - 1];
                DeflateTask deflate = new DeflateTask(start, record.dataOffset, record.compressedSize, record.length, record.level);
                deflate.setListener(task.callback);
                deflate.setPool(info.ioPool);
                info.executor.execute(deflate);
            }
        } catch (RejectedExecutionException ex) {
            // pause() shut the executor down; the resumed run schedules the rest
            return;
        }
        task.progress.totalPercent = (index + 1) * 100 / records.size();
        BackgroundExecutor.getInstance().post(new ProgressReportTask(task));
    }
}
