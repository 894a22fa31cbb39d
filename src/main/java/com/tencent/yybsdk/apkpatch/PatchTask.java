/*
 * Applies a gzip-compressed patch stream to an old APK to build a new APK, and runs as a Callable
 * whose call() goes through runPatch. runPatch first checks free space and tries to resume saved
 * progress. It then reads and validates the patch header and dispatches on its algorithm. With 32,
 * entries are streamed into a merging file, copied either from the old APK or from the patch. With
 * 64, chosen old entries are first inflated by worker tasks and bspatch is run over them; then the
 * entries are written and the workers are awaited before the file is renamed. pause() may run on
 * another thread: it sets a flag and closes streams, and runPatch's finally block then saves
 * progress instead of deleting files.
 */
package com.tencent.yybsdk.apkpatch;

import android.text.TextUtils;

import com.tencent.yybsdk.apkpatch.bsdiff.Bspatch;
import com.tencent.yybsdk.apkpatch.bsdiff.BspatchListener;
import com.tencent.yybsdk.apkpatch.io.RafStream;
import com.tencent.yybsdk.apkpatch.stat.BackgroundExecutor;
import com.tencent.yybsdk.apkpatch.report.PatchTaskInfo;
import com.tencent.yybsdk.apkpatch.report.StatisticsManager;
import com.tencent.yybsdk.apkpatch.report.TimerEntry;
import com.tencent.yybsdk.apkpatch.report.TimerUtil;
import com.tencent.yybsdk.apkpatch.storage.progress.ProgressStore;
import com.tencent.yybsdk.apkpatch.stream.PatchInputStream;
import com.tencent.yybsdk.apkpatch.task.InflateTask;
import com.tencent.yybsdk.apkpatch.task.TaskListener;
import com.tencent.yybsdk.apkpatch.util.DebugFlags;
import com.tencent.yybsdk.apkpatch.util.FileUtil;
import com.tencent.yybsdk.apkpatch.util.device.DeviceInfo;
import com.tencent.yybsdk.apkpatch.worker.IOPool;
import com.tencent.yybsdk.apkpatch.worker.TaskExecutor;
import com.tencent.yybsdk.apkpatch.zip.ApkArchive;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * One patch job over a single old APK, patch stream and new APK path. runPatch must run at most
 * once per instance, because releaseResources drops the shared buffers and closes every stream at
 * the end of it.
 */
public class PatchTask implements Callable {
    public final PatchTaskParams taskParams;
    final PatchFilePaths filePaths;
    /**
     * Log tag built from the task id, so lines from concurrent patch jobs can be told apart.
     */
    final String tag;

    /**
     * Live progress record: runPatch returns its status field, savePatchProgress persists it and
     * loadLastPatchProgress refills it from a stored copy.
     */
    final PatchProgress progress;
    final PatchListener listener;
    /**
     * Per-run state created by initApkPatchInfo. It stays null if runPatch stops before stage 3,
     * which is why every cleanup path null-checks it.
     */
    ApkPatchInfo apkPatchInfo;
    private final ProgressStore progressStore;
    /**
     * Set only by markSucceeded; once true, setPatchingTaskCount ignores further updates.
     */
    private boolean finished = false;
    String errMsg;
    /**
     * Declared volatile. patchMergeBsdiff re-reads it after waiting for the worker tasks and
     * treats any non-zero value as failure of those tasks.
     */
    volatile int errCode;

    /**
     * Last step reached by runPatch (0, 1, 2, 3, 4, or 6 inside runPatchV2); it is written into
     * errMsg when an unexpected exception escapes.
     */
    private int stage;
    /**
     * Set by pause(); either this flag or canceled makes isStopRequested true, and that is polled
     * between the steps of both patch paths.
     */
    private volatile boolean paused;
    private volatile boolean canceled;

    /**
     * Copy buffer shared by every merge method. byteBuffer wraps the same array, so after a read
     * fills buffer, clearing byteBuffer and limiting it to the bytes read hands exactly those
     * bytes to output.write.
     */
    private byte buffer[];
    private ByteBuffer byteBuffer;

    /**
     * Statistics record from StatisticsManager, filled during the run and completed by
     * fillPatchInfo.
     */
    public PatchTaskInfo patchInfo;
    /**
     * Times the whole patch as event 2; phases are sub-events of 2 that fillPatchInfo later reads
     * back.
     */
    TimerUtil costTimer;

    /**
     * Requires task.patchStream to be non-null, because its path is read when the progress record
     * is built, ahead of the null check further down.
     */
    public PatchTask(PatchTaskParams task, PatchListener listener, ProgressStore store) {
        this.errMsg = "";
        this.buffer = new byte[8196];
        this.byteBuffer = ByteBuffer.wrap(buffer);
        this.patchInfo = null;
        this.costTimer = null;

        this.taskParams = task;
        this.listener = listener;
        this.progressStore = store;

        this.tag = "ApkPatchCallable ~ " + task.taskId;
        this.progress = new PatchProgress(task.oldApkPath, task.patchStream.getPath(), task.newApkPath, task.algorithm);
        this.filePaths = new PatchFilePaths(task.oldApkPath, task.newApkPath);

        // The stats record comes from the shared StatisticsManager under the task's statKey, so
        // one key maps to the record later passed to reportTask.
        this.patchInfo = StatisticsManager.getInstance().createTask(task.statKey);
        patchInfo.mPatchApkPath = task.newApkPath;

        if (task.patchStream != null) {
            // The patch stream gets a reference to the same stats record, so figures it records
            // land next to the ones this class writes.
            task.patchStream.statInfo = patchInfo;
        }
        this.costTimer = new TimerUtil();
    }

    /**
     * Pushes the current status, errCode and errMsg to the listener. runPatch calls it when it
     * starts and pause() calls it when pausing.
     */
    public void reportStatus() {
        this.listener.onStatusChanged(this.taskParams, progress.status, errCode, errMsg);
    }

    public void setStatus(int status) {
        this.progress.status = status;
    }

    /**
     * Logs the count of patching tasks; ignored after success.
     */
    public void setPatchingTaskCount(int count) {
        if (!finished) {
            DebugFlags.debug(tag + "-PatchingTask", "setPatchingTaskCount:" + count);
        }
    }

    /**
     * Turns record lengths into running end offsets: offsets[i] is the sum of lengths 0..i. For
     * lengths 10, 20 and 5 the result is [10, 30, 35]. An empty list gives an empty array.
     */
    public int[] computeEntryOffsets(List entries) {
        int size = entries.size();
        int[] offsets = new int[size];
        int count = 0;
        for (int i = 0; i < size; i++) {
            CompressRecord record = (CompressRecord) entries.get(i);
            count += record.length;
            offsets[i] = count;
        }
        return offsets;
    }

    /**
     * Drives one whole patch and returns the final progress.status. Failure is reported through
     * the status and errCode, never thrown: the catch block maps any Throwable to a code, and the
     * finally block decides between keeping, saving or deleting the files.
     */
    public Integer runPatch() {
        long time = System.currentTimeMillis();
        stage = 0;
        try {
            DebugFlags.debug(this.tag, "start patching");
            // The running status is reported before the stop flags are checked, so the listener
            // sees the task start even when it was paused or canceled beforehand; the finally
            // block still runs in that case.
            setStatus(2);
            reportStatus();
            if (canceled) {
                DebugFlags.debug(tag, "canceling");
            } else if (paused) {
                DebugFlags.debug(tag, "pausing");
            } else {
                costTimer.startEvent(2);
                // 1
                stage = 1;
                // Fails with -2 when space is short. The finally block excludes -2 from the
                // missing-file check, because no files exist yet at that point.
                if (!isEnoughFreeSpace()) {
                    DebugFlags.warn(tag, "isEnoughFreeSpace() == false");
                    failPatch(-2);
                } else {
                    // 2
                    stage = 2;
                    // When no usable saved state exists, loadLastPatchProgress has already deleted
                    // the temp files; clearing the stored record as well keeps a stale record from
                    // being loaded next time.
                    if (!loadLastPatchProgress()) {
                        clearProgress();
                    }

                    // 3
                    stage = 3;
                    // initApkPatchInfo and checkPatchHeader each set errCode and errMsg themselves
                    // on failure, so only a log line is needed here.
                    if (!initApkPatchInfo()) {
                        DebugFlags.error(tag, "apkPatchInfoInit() = false, " + errMsg);
                    } else if (!checkPatchHeader()) {
                        DebugFlags.error(tag, "apkPatchInfoCheck() = false, " + errMsg);
                    } else {
                        // 4
                        stage = 4;
                        // The header's algorithm, not the requested one, picks the path: 32 runs
                        // the entry-by-entry merge and 64 runs the inflate, bspatch and merge
                        // path.
                        if (apkPatchInfo.header.algorithm == 32) {
                            runPatchV2();
                        } else if (apkPatchInfo.header.algorithm == 64) {
                            patchMergeBsdiff();
                        } else  {
                            // unknown algorithms
                            errMsg = "patchAlorithms not support: " + apkPatchInfo.header.algorithm;
                            failPatch(-8);
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            // A message containing "No space" is mapped to -59 and anything else to -1. errMsg is
            // then replaced by the stage, the stop flags, the status and the stack trace.
            ex.printStackTrace();
            if (ex.getMessage() != null && ex.getMessage().contains("No space")) {
                failPatch(-59);
            } else {
                failPatch(-1);
            }
            errMsg = "proCode = " + stage + " pause = " + paused + " cancel = " + canceled + " status: " + progress.status + " " + ex.getClass().getName() + " " + DebugFlags.stackTraceOf(ex);
        } finally {
            try {
                // Status 7 is set only by markSucceeded, so only the stored progress record is
                // removed; the renamed new APK is kept.
                if (progress.status == 7) {
                    progressStore.clearProgress(taskParams);
                } else if (canceled) {
                    progressStore.clearProgress(taskParams);
                    FileUtil.delete(filePaths.getMergingApkPath());
                    deleteTempFiles();
                    errCode = 1;
                    setStatus(6);
                } else if (paused) {
                    DebugFlags.debug(tag, "finally,join");
                    if (apkPatchInfo != null && apkPatchInfo.executor != null) {
                        apkPatchInfo.executor.join();
                    }
                    savePatchProgress();
                    errCode = 2;
                    setStatus(4);
                } else {
                    // Failure path. A "No space" message overrides any earlier code with -59.
                    // Otherwise a missing merging or patch file overrides it with -39, except
                    // after the -2 space failure. Temp files and stored progress are then
                    // discarded.
                    if (!TextUtils.isEmpty(errMsg) && errMsg.contains("No space")) {
                        failPatch(-59);
                    } else if (errCode != -2 && !checkPatchExists()) {
                        failPatch(-39);
                    }
                    deleteTempFiles();
                    clearProgress();
                }
            } catch (Throwable ex) {
                DebugFlags.error(tag, ex.getClass().getName() + " " + DebugFlags.stackTraceOf(ex));
                ex.printStackTrace();
            }

            try {
                // The stats report is posted even for a canceled or paused run. It receives
                // apkPatchInfo, whose header survives releaseResources, so fillPatchInfo can still
                // read the entry count and extra info.
                costTimer.stopEvent(2);
                BackgroundExecutor.getInstance().post(new StatsReportTask(this, apkPatchInfo));
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            try {
                // Released last and in its own try block, so a failure while saving progress or
                // reporting cannot leave streams or the executor open.
                releaseResources();
            } catch (Throwable ex2) {
                ex2.printStackTrace();
            }
        }

        DebugFlags.info(tag, "[patch finished] cost: "
                + (System.currentTimeMillis() - time)
                + " status = "
                + progress.status
                + " errCode = "
                + errCode
                + " errMsg = "
                + errMsg);
        return progress.status;
    }

    /**
     * Records a failure as status 8 with the given code. The log is skipped while a stop is
     * requested, because I/O errors caused by pause() closing streams are expected then.
     */
    private void failPatch(int code) {
        if (!isStopRequested()) {
            DebugFlags.debug(tag, "patchFailed errCode = " + code + " errMsg = " + errMsg);
        }
        errCode = code;
        setStatus(8);
    }

    /**
     * The only place status 7 and finished are set; errCode is reset to 0 in case an earlier step
     * left a code.
     */
    private void markSucceeded() {
        finished = true;
        errCode = 0;
        setStatus(7);
    }

    /**
     * Copies timer results and file sizes into the stats record and reports it. Sub-event 10006
     * covers temp-file allocation, 10001 the inflate of old entries, and 10005 the entry-writing
     * loop of the 64 path.
     */
    void fillPatchInfo(ApkPatchInfo apkPatchInfo) {
        TimerEntry teAllCost = costTimer.getEventStats(2);
        if (teAllCost != null) {
            patchInfo.mStartTime = teAllCost.getStartTime();
            patchInfo.mEndTime = teAllCost.getEndTime();
        }

        TimerEntry teTempFileCost = costTimer.getEventStats(2, 10006);
        if (teTempFileCost != null) {
            patchInfo.mStep1Time = teTempFileCost.getCost();
        }

        TimerEntry teInflateCost = costTimer.getEventStats(2, 10001);
        if (teInflateCost != null) {
            patchInfo.mStep2Time = teInflateCost.getCost();
            patchInfo.mStep6Time = teInflateCost.getStartTime();
        }

        TimerEntry teBsdiffCost = costTimer.getEventStats(2, 10003);
        if (teBsdiffCost != null) {
            patchInfo.mStep3Time = teBsdiffCost.getCost();
        }

        TimerEntry tePrepareFileCost = costTimer.getEventStats(2, 10004);
        if (tePrepareFileCost != null) {
            patchInfo.mStep4Time = tePrepareFileCost.getCost();
        }

        TimerEntry teMergeZipCost = costTimer.getEventStats(2, 10005);
        if (teMergeZipCost != null) {
            patchInfo.mStep5Time = teMergeZipCost.getCost();
        }
        if (patchInfo.mMergeEndTime <= 0) {
            patchInfo.mMergeEndTime = patchInfo.mEndTime;
        }
        if (patchInfo.mDownloadAPkFileLen <= 0) {
            // When no download size was recorded, it falls back to the stream length minus the
            // bytes it skipped.
            patchInfo.mDownloadAPkFileLen = taskParams.patchStream.length - taskParams.patchStream.skippedLength;
        }
        if (patchInfo.mPatchApkFileSize <= 0) {
            patchInfo.mPatchApkFileSize = (new File(taskParams.newApkPath).length());
        }

        patchInfo.mErrorCode = errCode;
        // Non-negative codes pass through as the result (0 success, 1 cancel, 2 pause); every
        // negative error code becomes 3. For example, -39 is reported with resultCode 3.
        patchInfo.mResultCode = errCode >= 0 ? errCode : 3;
        patchInfo.mEncodeMsg = errMsg == null ? "" : errMsg;

        DebugFlags.info(tag, patchInfo.toString());
        StatisticsManager.getInstance().reportTask(patchInfo);
    }

    /**
     * Restores saved progress if the files it depends on are still present, and returns whether to
     * resume. On false it deletes all temp files so the run starts clean.
     */
    private boolean loadLastPatchProgress() {
        PatchProgress lastP = progressStore.loadProgress(taskParams);
        boolean bResume = false;
        if (lastP != null) {
            // Merge path: resuming needs the old APK to be present and non-empty, and a merging
            // file at least successFilePosition long, because runPatchV2 seeks the output back to
            // that position. A saved count of 0 is never resumed.
            if (lastP.algorithm == 32) {
                if (lastP.successEntryCount > 0) {
                    File newFile = new File(this.filePaths.getMergingApkPath());
                    File oldFile = new File(this.taskParams.oldApkPath);
                    if (!oldFile.exists() || oldFile.length() <= 0 || !newFile.exists() || newFile.length() < lastP.successFilePosition) {
                        DebugFlags.warn(tag, "last newApkFile.exists:" +
                                newFile.exists() + " length:" + newFile.length()
                                + " oldApkFile.exists:" + oldFile.exists() + " length:" + oldFile.length());
                    } else {
                        this.progress.successEntryCount = lastP.successEntryCount;
                        this.progress.successFilePosition = lastP.successFilePosition;
                        this.progress.status = lastP.status;

                        DebugFlags.debug(tag, "loadLastPatchProgress success");
                        bResume = true;
                    }
                }
            } else if (lastP.algorithm == 64) {
                // Procedure 0 is the inflate phase. Only assembledCount is restored, and only if
                // the old entry file exists, so assembleOldData can skip tasks that already ran.
                if (lastP.procedure == 0) {
                    if (new File(this.filePaths.getOldEntryPath()).exists()) {
                        progress.assembledCount = lastP.assembledCount;

                        DebugFlags.debug(tag, "loadLastPatchProgress success,taskInfo:" + progress);
                        bResume = true;
                    } else {
                        DebugFlags.debug(tag, "load progress info failed,oldEntryFile is not existed");
                    }
                } else if (lastP.procedure == 1) {
                    if (new File(this.filePaths.getOldEntryPath()).exists()) {
                        progress.procedure = lastP.procedure;
                        if (new File(this.filePaths.getNewEntryPath()).exists()) {
                            progress.bsdiffPercent = lastP.bsdiffPercent;
                            progress.bsdiffNewPosition = lastP.bsdiffNewPosition;
                            progress.bsdiffOldPosition = lastP.bsdiffOldPosition;

                            progress.totalPercent = lastP.totalPercent;
                        }
                        DebugFlags.debug(tag, "loadLastPatchProgress success,taskInfo:" + progress);
                        bResume = true;
                    } else {
                        DebugFlags.debug(tag, "load progress info failed,oldEntryFile is not existed");
                    }
                } else if (lastP.procedure == 2) {
                    if (new File(this.filePaths.getNewEntryPath()).exists()) {
                        progress.procedure = lastP.procedure;
                        if (new File(this.filePaths.getMergingApkPath()).exists()) {
                            progress.totalPercent = lastP.totalPercent;
                        }

                        DebugFlags.debug(tag, "loadLastPatchProgress success,taskInfo:" + progress);
                        bResume = true;
                    } else {
                        DebugFlags.debug(tag, "load progress info failed,newEntryFile is not existed");
                    }
                } else if (lastP.procedure == 3) {
                    if (new File(this.filePaths.getMergingApkPath()).exists()) {
                        progress.procedure = lastP.procedure;

                        DebugFlags.debug(tag, "loadLastPatchProgress success,taskInfo:" + progress);
                        bResume = true;
                    } else {
                        DebugFlags.debug(tag, "load progress info failed,newApkMergingFile is not existed");
                    }
                } else {
                    DebugFlags.debug(tag, "loadLastPatchProgress success,taskInfo:" + progress);
                    bResume = true;
                }
            }
        } else {
            DebugFlags.debug(tag, "no last patch progress info");
        }

        if (!bResume) {
            deleteTempFiles();
        }

        return bResume;
    }

    private void clearProgress() {
        progressStore.clearProgress(taskParams);
    }

    /**
     * Persists progress and then forces the output file to disk. It is synchronized with
     * saveCurrentProgress so the position and count are never stored half-updated. It returns
     * false without saving once output is null, for example after finishMerge closed it.
     */
    final synchronized boolean savePatchProgress() {
        try {
            if (progressStore != null && progress != null && apkPatchInfo != null && apkPatchInfo.output != null) {
                if (progressStore.saveProgress(progress)) {
                    if (apkPatchInfo != null && apkPatchInfo.output != null) {
                        apkPatchInfo.output.sync();
                    }

                    if (progress.algorithm == 32) {
                        DebugFlags.debug(tag, "savePatchProgress success, algorithm=" + progress.algorithm + " successEntryCount:"
                                + progress.successEntryCount + " successFilePosition:" + progress.successFilePosition);
                        return true;
                    }
                    return true;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            // A failure here turns into -57 and marks the whole patch failed.
            errMsg = "savePatchProgress failed" + ex.getClass().getName() + ": " + DebugFlags.stackTraceOf(ex);
            failPatch(-57);
        }
        return false;
    }

    /**
     * Estimates the space the chosen algorithm still needs and compares it with what is free where
     * the new APK goes; algorithms other than 32 and 64 always pass. The estimate subtracts temp
     * files already written, so a resumed run needs less.
     */
    private boolean isEnoughFreeSpace() {
        File oldApk = new File(this.taskParams.oldApkPath);
        long oldFileSize = oldApk.length();
        if (taskParams.algorithm == 32) {
            //32代表merge算法，只需要把merge时的合成文件塞在
            long merging = new File(filePaths.getMergingApkPath()).length();
            // For example, with a 100 MB old APK and 40 MB already in the merging file, 150 - 40 =
            // 110 MB must be available; exactly 110 MB still fails, because the check is <=.
            float mergeSpace = oldFileSize * 1.5F - merging;
            if (DeviceInfo.getAvailableBytes(taskParams.newApkPath) <= mergeSpace) {
                return false;
            } else {
                return true;
            }
        } else if (taskParams.algorithm == 64) {
            //64代表bsdiff算法，需要把merge时的合成文件，新生成的解压文件，临时的bsdiff三者都塞在才行
            long merging = new File(filePaths.getMergingApkPath()).length();
            long oldEntry = new File(filePaths.getOldEntryPath()).length();
            long newEntry = new File(filePaths.getNewEntryPath()).length();
            // With a 100 MB old APK, no merging data, a 50 MB old entry file and no new entry
            // file, 300 - 50 = 250 MB must be available.
            float mergeSpace = oldFileSize * 3.0F - merging - oldEntry - newEntry;
            if (DeviceInfo.getAvailableBytes(taskParams.newApkPath) <= mergeSpace) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Builds apkPatchInfo: the gzip-wrapped patch reader, the header and flag, and for 32 the
     * parsed old APK, or for 64 preallocated temp files and the IO pool, and finally the output
     * stream on the merging file. Each failing step sets its own code and returns false.
     */
    private boolean initApkPatchInfo() {
        apkPatchInfo = new ApkPatchInfo();

        if (taskParams.algorithm == 32 || taskParams.algorithm == 64) {
            try {
                apkPatchInfo.patchStream = new PatchInputStream(new GZIPInputStream(
                        taskParams.patchStream, 8192));
                apkPatchInfo.reader = new PatchReader(
                        apkPatchInfo.patchStream);
            } catch (IOException ex) {
                ex.printStackTrace();
                errMsg = "makeGzipIs falied:" + ex.getClass().getName() + " "
                        + DebugFlags.stackTraceOf(ex);
                failPatch(-37);
                return false;
            }
        }

        try {
            // The header is the first thing read from the decompressed stream, so every later
            // reader call depends on this read having consumed it.
            apkPatchInfo.header = apkPatchInfo.reader.readPatchFileHeader();
            patchInfo.mAlgorithm = apkPatchInfo.header.algorithm;
            patchInfo.mDecodedDataLen = apkPatchInfo.header.oldEntrySize;
        } catch (IOException ex) {
            ex.printStackTrace();
            errMsg = "getPatchFileHeader() falied:" + ex.getClass().getName()
                    + " " + DebugFlags.stackTraceOf(ex);
            failPatch(-5);
            return false;
        }

        if (patchInfo.mAlgorithm == 32 || patchInfo.mAlgorithm == 64)
        {
            try {
                apkPatchInfo.flag = apkPatchInfo.reader.readPatchFlag();
            } catch (IOException ex) {
                ex.printStackTrace();
                errMsg = "getPatchFlag() falied:" + ex.getClass().getName() + " " + DebugFlags.stackTraceOf(ex);
                failPatch(-33);
                return false;
            }
        }

        if (apkPatchInfo.header.algorithm == 32) {
            try {
                // A message naming base.apk with "open failed" gets -40, separating an unopenable
                // old APK from a corrupt one (-4).
                apkPatchInfo.oldApk = new ApkArchive(taskParams.oldApkPath);
            } catch (Throwable ex) {
                ex.printStackTrace();
                errMsg = "failed to decode oldApk: " + ex.getClass().getName() + " " + DebugFlags.stackTraceOf(ex);
                if (ex.getMessage() != null && ex.getMessage().contains("base.apk") && ex.getMessage().contains("open failed")) {
                    failPatch(-40);
                } else {
                    failPatch(-4);
                }
                return false;
            }
        }

        if (apkPatchInfo.header.algorithm == 64) {
            costTimer.startEvent(2, 10006);
            try {
                // The merging file is sized to the header's newApkSize. The old entry file is
                // allocated only before the inflate phase, so a run resumed at procedure 1 or
                // later keeps the inflated data it already has.
                FileUtil.allocateFile(filePaths.getMergingApkPath(), apkPatchInfo.header.newApkSize);
                if (progress.procedure < 1) {
                    FileUtil.allocateFile(filePaths.getOldEntryPath(), apkPatchInfo.header.oldEntrySize);
                }
            } catch (IOException ioe) {
                failPatch(-55);
                errMsg = "failed to create temp file: " + ioe.getClass().getName() + " " + DebugFlags.stackTraceOf(ioe);
                return false;
            }
            costTimer.stopEvent(2, 10006);

            try {
                apkPatchInfo.ioPool = new IOPool(filePaths);
            } catch (Throwable ex) {
                ex.printStackTrace();
                // A FileNotFoundException naming base.apk is reported as -40, as with the other
                // old-APK opens; errMsg is not set on that branch.
                if (ex instanceof FileNotFoundException && ex.getMessage().contains("base.apk")) {
                    failPatch(-40);
                } else {
                    errMsg = "failed to new IOPool: " + ex.getClass().getName() + " " + DebugFlags.stackTraceOf(ex);
                    failPatch(-56);
                }
                return false;
            }
        }
        try {
            apkPatchInfo.output = new ApkOutputStream(filePaths.getMergingApkPath());
        } catch (FileNotFoundException fne) {
            fne.printStackTrace();
            errMsg = "new ApkOutputStream(mergingApkPath) falied, mergingApkPath = " + filePaths.getMergingApkPath();
            failPatch(-3);
            return false;
        }

        // checkPatchExists tests the merging file only once this flag is set, so an early init
        // failure is not reported as a missing file.
        apkPatchInfo.initialized = true;
        return true;
    }

    /**
     * Closes output, reader, old archive and old stream, catching each error separately so one
     * failing close does not skip the rest. It then shuts down the executor unless pause() already
     * did, releases the IO pool and drops the shared buffers.
     */
    private void releaseResources() {
        if (apkPatchInfo != null) {
            if (apkPatchInfo.output != null) {
                try {
                    apkPatchInfo.output.close();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                apkPatchInfo.output = null;
            }
            if (apkPatchInfo.reader != null) {
                try {
                    apkPatchInfo.reader.close();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                apkPatchInfo.reader = null;
            }
            if (apkPatchInfo.oldApk != null) {
                try {
                    apkPatchInfo.oldApk.close();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                apkPatchInfo.oldApk = null;
            }
            if (apkPatchInfo.oldApkStream != null) {
                try {
                    apkPatchInfo.oldApkStream.close();
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
                apkPatchInfo.oldApkStream = null;
            }
            if (apkPatchInfo.executor != null && !apkPatchInfo.executor.isShutdown()) {
                apkPatchInfo.executor.shutdown();
            }
            if (apkPatchInfo.ioPool != null) {
                apkPatchInfo.ioPool.release();
            }
            buffer = null;
            byteBuffer = null;
        }
    }

    /**
     * Accepts the header only if the signature equals 0xF0F0 (else -6), the version is at most 3
     * (else -7), and the algorithm has bit 32 or bit 64 set (else -8). For example, algorithm 32
     * gives 32 & 32 != 0 and passes, while 16 fails both tests and gets -8.
     */
    private boolean checkPatchHeader() {
        if (apkPatchInfo.header.signature != 0xF0F0) {
            errMsg = "patch file signature wrong, pfh.signature = "
                    + apkPatchInfo.header.signature + " HEADSIGNATURE: "
                    + 0xF0F0;
            failPatch(-6);
            return false;
        } else if (apkPatchInfo.header.versionCode > 3) {
            errMsg = "patch file version not support, pfh.versionCode = "
                    + apkPatchInfo.header.versionCode;
            failPatch(-7);
            return false;
        } else if ((apkPatchInfo.header.algorithm & 32) == 0 && (apkPatchInfo.header.algorithm & 64) == 0) {
            errMsg = "patchAlorithms not support: " + apkPatchInfo.header.algorithm;
            failPatch(-8);
            return false;
        } else {
            DebugFlags.debug(tag, "patchAlorithms: " + apkPatchInfo.header.algorithm);
            return true;
        }
    }

    /**
     * Returns false with errMsg set when the merging file counts as missing after init, or when
     * the patch file counts as missing; runPatch then sets -39. The new APK path is not checked,
     * because a successful run never reaches this method.
     */
    private boolean checkPatchExists() {
        File newFile = new File(this.filePaths.getMergingApkPath());
        if (apkPatchInfo != null && apkPatchInfo.initialized && !newFile.exists() && newFile.length() <= 0) {
            errMsg = "newApkFile.exists(): " + newFile.exists() + " length: " + newFile.length() + " " + this.filePaths.getMergingApkPath();
            return false;
        } else {
            File patchFile = new File(taskParams.patchStream.getPath());
            if (!patchFile.exists() && patchFile.length() <= 0) {
                errMsg = "patch not exists:" + taskParams.patchStream.length + ","
                        + stage + "," + canceled + "," + paused + "," + errMsg;
                return false;
            }
        }
        return true;
    }

    /**
     * Used for data type 3 in the 64 path. It writes the local header, moves the output past the
     * entry's compressed size without copying anything, and writes the data descriptor when
     * general-purpose flag bit 3 (0x8) is set. Errors become -44 unless a stop is requested.
     */
    private boolean skipEntryFromPatch(String entryFileName) {
        try {
            apkPatchInfo.output.writeLocalHeader(apkPatchInfo.entry64.localHeader);
            int dataSize;
            // With ZIP flag bit 3 set, the local header sizes are not meaningful and the real
            // compressed size is in the data descriptor, so the size is read from there.
            if ((apkPatchInfo.entry64.localHeader.flags & 0x8) == 8) {
                dataSize = apkPatchInfo.entry64.dataDescriptor.compressedSize;
            } else {
                dataSize = apkPatchInfo.entry64.localHeader.compressedSize;
            }
            apkPatchInfo.output.skipBytes(dataSize);
            if ((apkPatchInfo.entry64.localHeader.flags & 0x8) == 8) {
                apkPatchInfo.output.writeDataDescriptor(apkPatchInfo.entry64.dataDescriptor);
            }
            return true;
        } catch (Exception ex2) {
            if (!isStopRequested()) {
                ex2.printStackTrace();
                errMsg = "mergeEntryFromPatch failed, innerErrorCode =  fileName = " + entryFileName + " ," + DebugFlags.stackTraceOf(ex2);
                failPatch(-44);
            }
            return false;
        }
    }

    /**
     * Copies exactly the entry's compressed size from the patch stream, in chunks of at most the
     * buffer length. With the 8196-byte buffer, 20000 bytes arrive as 8196, 8196 and 3608. Errors
     * become -28 unless a stop is requested.
     */
    private boolean mergeRawEntryFromPatch(String entryFileName) {
        try {
            apkPatchInfo.output.writeLocalHeader(apkPatchInfo.entry64.localHeader);
            int dataSize;
            if ((apkPatchInfo.entry64.localHeader.flags & 0x8) == 8) {
                dataSize = apkPatchInfo.entry64.dataDescriptor.compressedSize;
            } else {
                dataSize = apkPatchInfo.entry64.localHeader.compressedSize;
            }

            int bytesRead;
            int totalReadSize = 0;
            while (totalReadSize < dataSize) {
                int readSize = dataSize - totalReadSize;
                if (readSize > buffer.length) {
                    readSize = buffer.length;
                }
                bytesRead = apkPatchInfo.reader.read(buffer, 0, readSize);
                byteBuffer.clear();
                byteBuffer.limit(bytesRead);
                apkPatchInfo.output.write(byteBuffer);
                totalReadSize += bytesRead;
            }
            if ((apkPatchInfo.entry64.localHeader.flags & 0x8) == 8) {
                apkPatchInfo.output.writeDataDescriptor(apkPatchInfo.entry64.dataDescriptor);
            }
            return true;
        } catch (Exception ex2) {
            if (!isStopRequested()) {
                ex2.printStackTrace();
                errMsg = "mergeEntryFromPatch failed, innerErrorCode =  fileName = " + entryFileName + " ," + DebugFlags.stackTraceOf(ex2);
                failPatch(-28);
            }
            return false;
        }
    }

    /**
     * Copies an unchanged entry's stored bytes from the old APK. It seeks to oldDataOffset and
     * limits the stream to oldDataLength, so reads return nothing once the entry ends, which ends
     * the loop. Errors become -34 unless a stop is requested.
     */
    private boolean mergeEntryFromOldApkV64(String entryFileName) {
        try {
            apkPatchInfo.output.writeLocalHeader(apkPatchInfo.entry64.localHeader);
            apkPatchInfo.oldApkStream.seek(apkPatchInfo.entry64.oldDataOffset);
            apkPatchInfo.oldApkStream.setLimit(apkPatchInfo.entry64.oldDataLength);
            int bytesRead;
            while (true) {
                bytesRead = apkPatchInfo.oldApkStream.read(buffer);
                if (bytesRead <= 0) {
                    break;
                }
                byteBuffer.clear();
                byteBuffer.limit(bytesRead);
                apkPatchInfo.output.write(byteBuffer);
            }
            if ((apkPatchInfo.entry64.localHeader.flags & 0x8) == 8) {
                apkPatchInfo.output.writeDataDescriptor(apkPatchInfo.entry64.dataDescriptor);
            }
            return true;
        } catch (Exception ex2) {
            if (!isStopRequested()) {
                failPatch(-34);
                errMsg = "mergeEntryFromOldApkV64 failed, innerErrorCode = fileName = " + entryFileName + " ," + DebugFlags.stackTraceOf(ex2);
            }
            return false;
        }
    }

    /**
     * Merge-path copy of an unchanged entry, using the old archive's size and offset for the file
     * name. innerErrorCode tracks the step that threw: -1 header write, -2 size lookup, -3 offset
     * lookup, -4 seek, -5 read, -6 write. A size of 0 or less copies only the header and any
     * descriptor.
     */
    private boolean mergeEntryFromOldApkV2(String entryFileName) {
        int innerErrorCode = -1;
        try {
            apkPatchInfo.output.writeLocalHeader(apkPatchInfo.entry.localHeader);

            innerErrorCode = -2;
            int remaining = apkPatchInfo.oldApk.getEntrySize(entryFileName);
            if (remaining > 0) {
                innerErrorCode = -3;
                int dataStart = apkPatchInfo.oldApk.getEntryOffset(entryFileName);

                innerErrorCode = -4;
                apkPatchInfo.oldApk.raf.seek(dataStart);

                // error code reported if writing the data descriptor fails
                int lastErrorCode = -4;
                while (remaining > 0) {
                    int iSize = buffer.length;
                    if (iSize > remaining) {
                        iSize = remaining;
                    }
                    innerErrorCode = -5;
                    int bytesRead = apkPatchInfo.oldApk.raf.read(buffer, 0, iSize);
                    if (bytesRead <= 0) {
                        lastErrorCode = -5;
                        break;
                    }
                    byteBuffer.clear();
                    byteBuffer.limit(bytesRead);
                    innerErrorCode = -6;
                    apkPatchInfo.output.write(byteBuffer);
                    remaining -= bytesRead;
                    lastErrorCode = -6;
                }
                // After the loop, innerErrorCode holds the last completed step, so a failure while
                // writing the descriptor reports it.
                innerErrorCode = lastErrorCode;
            }
            if ((apkPatchInfo.entry.localHeader.flags & 0x8) == 8) {
                apkPatchInfo.output.writeDataDescriptor(apkPatchInfo.entry.dataDescriptor);
            }
            return true;
        } catch (Exception ex2) {
            ex2.printStackTrace();
            // This method always records a failure, even during a stop: -40 for a missing
            // base.apk, -34 for anything else.
            if (ex2 instanceof FileNotFoundException && ex2.getMessage().contains("base.apk")) {
                failPatch(-40);
            } else {
                failPatch(-34);
            }

            errMsg = "mergeEntryFromOldApkV2 failed, innerErrorCode = " + innerErrorCode + " fileName = " + entryFileName + " ," + DebugFlags.stackTraceOf(ex2);
            return false;
        }
    }

    /**
     * Copies the rest of the patch stream to the output until a read returns nothing; the central
     * directory and end record come last in the patch. Used by the 64 path, and it suppresses the
     * error while a stop is requested.
     */
    private boolean mergeCdfhAndEocd() {
        // copy all the Cdfh and Eocd
        try {
            while (true) {
                int bytesRead = apkPatchInfo.reader.read(buffer);
                if (bytesRead > 0) {
                    byteBuffer.clear();
                    byteBuffer.limit(bytesRead);
                    apkPatchInfo.output.write(byteBuffer);
                } else {
                    break;
                }
            }
        } catch (Exception ex2) {
            if (!isStopRequested()) {
                ex2.printStackTrace();
                errMsg = "mergeCdfhAndEocd64 falied,"
                        + ex2.getClass().getName() + " " + DebugFlags.stackTraceOf(ex2);
                failPatch(-36);
            }
            return false;
        }
        return true;
    }

    /**
     * Same copy as mergeCdfhAndEocd, used by the merge path. It records -36 even while a stop is
     * requested.
     */
    private boolean mergeCdfhAndEocdNew() {
        try {
            while (true) {
                int bytesRead = apkPatchInfo.reader.read(buffer);
                if (bytesRead > 0) {
                    byteBuffer.clear();
                    byteBuffer.limit(bytesRead);
                    apkPatchInfo.output.write(byteBuffer);
                } else {
                    break;
                }
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
            errMsg = "mergeCdfhAndEocdNew falied,"
                    + ex2.getClass().getName() + " " + DebugFlags.stackTraceOf(ex2);
            failPatch(-36);
            return false;
        }
        return true;
    }


    /**
     * Directories carry no data, so only the local header and, with flag bit 3, the descriptor are
     * written. This version records -27 itself.
     */
    private boolean mergeDirEntry(String fileName) {
        try {
            apkPatchInfo.output.writeLocalHeader(apkPatchInfo.entry64.localHeader);
            // dir has no data
            if ((apkPatchInfo.entry64.localHeader.flags & 0x8) == 8) {
                apkPatchInfo.output.writeDataDescriptor(apkPatchInfo.entry64.dataDescriptor);
            }
        } catch (Exception ex2) {
            if (!isStopRequested()) {
                errMsg = "mergeDirEntry failed, fileName = " + fileName + " ," + DebugFlags.stackTraceOf(ex2);
                failPatch(-27);
                ex2.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Merge-path directory entry. It sets only errMsg; runPatchV2 records -27 when it returns
     * false.
     */
    private boolean mergeDirEntryV2(String fileName) {
        try {
            apkPatchInfo.output.writeLocalHeader(apkPatchInfo.entry.localHeader);
            // dir has no data
            if ((apkPatchInfo.entry.localHeader.flags & 0x8) == 8) {
                apkPatchInfo.output.writeDataDescriptor(apkPatchInfo.entry.dataDescriptor);
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
            errMsg = "mergeDirEntry failed, fileName = " + fileName + " ," + DebugFlags.stackTraceOf(ex2);
            return false;
        }
        return true;
    }

    /**
     * Streams a new entry's data from the patch until readEntryData returns nothing for the
     * current entry. The loop also stops on a stop request; runPatchV2 then leaves before saving
     * progress, so the partial entry is not counted. innerErrorCode: -2 reading, -3 writing, -4
     * after a write.
     */
    private boolean mergeEntryFromPatchV2(String fileName)
    {
        int innerErrorCode = -1;
        try {
            apkPatchInfo.output.writeLocalHeader(apkPatchInfo.entry.localHeader);
            innerErrorCode = -2;
            while (!isStopRequested()) {
                int bytesRead = apkPatchInfo.reader.readEntryData(buffer, 0, buffer.length);
                if (bytesRead <= 0) {
                    break;
                }
                byteBuffer.clear();
                byteBuffer.limit(bytesRead);
                innerErrorCode = -3;
                apkPatchInfo.output.write(byteBuffer);
                innerErrorCode = -4;
            }
            if ((apkPatchInfo.entry.localHeader.flags & 0x8) == 8) {
                apkPatchInfo.output.writeDataDescriptor(apkPatchInfo.entry.dataDescriptor);
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
            // An EOFException means the patch ended inside an entry, so the message carries the
            // patch's total size instead of a stack trace.
            if (ex2 instanceof EOFException) {
                errMsg = "mergeEntryFromPatch EOF,fileName = " + fileName + ",totalPatchSize=" + taskParams.patchStream.totalSize;
            } else {
                errMsg = "mergeEntryFromPatch failed, innerErrorCode = " + innerErrorCode + " fileName = " + fileName + " ," + DebugFlags.stackTraceOf(ex2);
            }
            failPatch(-28);
            return false;
        }
        return true;
    }


    /**
     * Flushes and closes the merging file, then renames it to the new APK path, trying up to four
     * times; the fourth failure records -23. output is nulled so savePatchProgress and
     * releaseResources skip it afterwards. I/O errors give -21 from the sync or -22 from the
     * close.
     */
    private boolean finishMerge() {
        int innerErrorCode = -21;
        try {
            apkPatchInfo.output.sync();
            innerErrorCode = -22;

            apkPatchInfo.output.close();
            apkPatchInfo.output = null;

            for (int i = 0; i < 4; i++) {
                if (FileUtil.rename(filePaths.getMergingApkPath(), taskParams.newApkPath)) {
                    break;
                }

                if (i == 3) {
                    errMsg = "finishMerge - rename failed";
                    failPatch(-23);
                    return false;
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            errMsg = "finishMerge falied," + ioe.getClass().getName() + " " + DebugFlags.stackTraceOf(ioe);
            failPatch(innerErrorCode);
            return false;
        }
        return true;
    }

    /**
     * Skips an entry that an earlier run already merged. Types 1, 3 and 4 carry data in the patch,
     * which must be consumed to reach the next entry; type 2 data comes from the old APK. At the
     * last saved entry the output seeks to the saved position, so the next entry is written right
     * after it.
     */
    private boolean skipLastPatchEntryV2() {
        int innerErrorCode = -24;
        try {
            if (apkPatchInfo.entry.dataType == 1
                    || apkPatchInfo.entry.dataType == 3
                    || apkPatchInfo.entry.dataType == 4) {
                apkPatchInfo.reader.skipEntryData();
            }
            long entryIndex = apkPatchInfo.reader.getEntryIndex();

            innerErrorCode = -26;
            // For example, with successEntryCount 5 and successFilePosition 12345, entries 1 to 5
            // are skipped, and when the reader index is 5 the output moves to byte 12345.
            if (entryIndex == progress.successEntryCount
                    && progress.successFilePosition > 0) {
                apkPatchInfo.output.seek((int) progress.successFilePosition);
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
            errMsg = "skipLastPatchEntryV2 failed: " + ex2.getClass().getName() + " " + DebugFlags.stackTraceOf(ex2);
            failPatch(innerErrorCode);
            return false;
        }
        return true;
    }

    /**
     * Merge-path loop: read the next entry, skip it if it was done in an earlier run, write it by
     * data type, then record progress. A null entry means all entries are written, so the central
     * directory is copied and the file renamed before success is marked. Stop requests are checked
     * before each entry and after each write.
     */
    private void runPatchV2()
    {
        stage = 6;
        while (true) {
            if (isStopRequested()) {
                break;
            }

            long startMergeTime = System.currentTimeMillis();
            try {
                apkPatchInfo.entry = apkPatchInfo.reader.getNextEntry();
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failure to parse the next entry gives -15 without changing errMsg.
                failPatch(-15);
                break;
            }

            if (apkPatchInfo.entry == null) {
                // 合并头中央目录文件头和End Of Central Directory
                if (mergeCdfhAndEocdNew()
                        && finishMerge()) {
                    DebugFlags.info(tag, "patch succeed");
                    markSucceeded();
                }
                break;
            }

            String fileName = "";
            try {
                fileName = new String(apkPatchInfo.entry.localHeader.fileName, "UTF-8");
            } catch (UnsupportedEncodingException ueex) {
                ueex.printStackTrace();
            }

            // entries already merged by an earlier run are skipped
            if (progress != null && progress.successEntryCount > 0 && apkPatchInfo.reader.getEntryIndex() <= progress.successEntryCount) {
                if (!skipLastPatchEntryV2()) {
                    return;
                }
                continue;
            }

            if (apkPatchInfo.entry.dataType == 0) {
                if (!mergeDirEntryV2(fileName)) {
                    failPatch(-27);
                    return;
                }
            } else if (apkPatchInfo.entry.dataType == 1) {
                // 当datatype等于1时，是新增的文件，直接从patch中直接合并
                if (!mergeEntryFromPatchV2(fileName)) {
                    return;
                }
            } else if (apkPatchInfo.entry.dataType == 2) {
                // 当datatype等于2时，无需解压原始文件，直接从旧apk中合并
                if (!mergeEntryFromOldApkV2(fileName)) {
                    return;
                }
            } else {
                errMsg = "Unsupport fileDataType: " + apkPatchInfo.entry.dataType + " DataSize: " + apkPatchInfo.entry.dataSize + " HeaderSize: " + apkPatchInfo.entry.getHeaderSize() + " curPosition:" + apkPatchInfo.reader.getPosition() + " " + fileName;
                failPatch(-31);
                break;
            }

            // Checked before saving, so an entry cut short by a pause is not recorded as done and
            // is rewritten on resume.
            if (isStopRequested()) {
                break;
            }

            // The in-memory progress is updated after every entry, but it is stored and reported
            // only at multiples of entryCount / 4, excluding the last entry. With 100 entries that
            // happens at indexes 25, 50 and 75.
            saveCurrentProgress();
            if ((apkPatchInfo.reader.getEntryIndex() != apkPatchInfo.header.entryCount) && (apkPatchInfo.reader.getEntryIndex() % Math.max(1, apkPatchInfo.header.entryCount / 4)) == 0) {
                postTaskCallback();
                savePatchProgress();
                DebugFlags.debug(tag, "Log when patch 1/4,cost:" + (System.currentTimeMillis() - startMergeTime) + "ms");
            }
        }
    }

    /**
     * The progress report is posted to the background executor, so the patch thread does not wait
     * for listeners.
     */
    private void postTaskCallback()
    {
        BackgroundExecutor.getInstance().post(new ProgressReportTask(this));
    }

    /**
     * Records the output position and entry index as one pair under the same lock as
     * savePatchProgress.
     */
    private synchronized void saveCurrentProgress()
    {
        progress.successFilePosition = apkPatchInfo.output.getPosition();
        progress.successEntryCount = apkPatchInfo.reader.getEntryIndex();
    }

    /**
     * Removes all three working files. The new APK path is separate, so a renamed result is kept.
     */
    private void deleteTempFiles() {
        FileUtil.delete(filePaths.getOldEntryPath());
        FileUtil.delete(filePaths.getNewEntryPath());
        FileUtil.delete(filePaths.getMergingApkPath());
    }

    /**
     * Schedules one InflateTask per bsdiff record; each task's data goes at an offset equal to
     * the total uncompressed size of the records before it. Records below the saved
     * assembledCount, or all records when procedure is already 1 or more, are only marked done, so
     * the executor's count still reaches the total.
     */
    private boolean assembleOldData() {
        try {
            if (progress.procedure >= 1) {
                for (int i = 0; i < apkPatchInfo.header.bsdiffTaskCount; i++) {
                    apkPatchInfo.executor.markTaskDone();
                }
                DebugFlags.debug(tag, "assembleOldData has been done,skip it");
            } else {
                int offset = 0;
                for (int i = 0; i < apkPatchInfo.header.bsdiffTaskCount; i++) {
                    BsdiffRecord oldEntry = (BsdiffRecord) apkPatchInfo.bsdiffRecords.get(i);
                    // For example, with uncompressed sizes 100, 50 and 70 and assembledCount 1,
                    // the first is marked done, the second runs at offset 100 and the third at
                    // offset 150.
                    if (i + 1 > progress.assembledCount) {
                        InflateTask task = new InflateTask(oldEntry.entryOffset, offset, oldEntry.compressMethod, oldEntry.compressedSize, oldEntry.uncompressedSize);
                        task.setPool(this.apkPatchInfo.ioPool);
                        task.setListener(callback);
                        this.apkPatchInfo.executor.execute(task);
                    } else {
                        // already done
                        this.apkPatchInfo.executor.markTaskDone();
                    }
                    offset += oldEntry.uncompressedSize;
                }
            }
            return true;
        } catch (Throwable ex) {
            // Rejection comes from an executor that pause() shut down, so it returns false without
            // recording an error.
            if (ex instanceof RejectedExecutionException) {
                return false;
            }
            ex.printStackTrace();
            errMsg = "assemble old data failed:" + ex.getClass().getName() + " " + DebugFlags.stackTraceOf(ex);
            failPatch(-42);
            return false;
        }
    }

    /**
     * Passed to every InflateTask and DeflateTask as its error callback, with a reference back to
     * this task.
     */
    TaskListener callback = new AssembleTaskCallback(this);

    /**
     * 64 path, in order: read the bsdiff records, inflate the old entries on workers, read the
     * compress records and wait, read the diff length, run or skip bspatch by the saved procedure,
     * write every entry into the merging file, copy the central directory, wait for the workers
     * again, then rename. Returning true on a stop leaves the outcome to runPatch's finally block.
     */
    private boolean patchMergeBsdiff()
    {
        DebugFlags.debug(tag, "begin to patchMergeBsdiffV2()");
        try {
            apkPatchInfo.bsdiffRecords = apkPatchInfo.reader.readBsdiffRecords();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            errCode = -41;
            errMsg = "get bsdiffRecord error" + ioe.getClass().getName() + " " + DebugFlags.stackTraceOf(ioe);
            failPatch(errCode);
            return false;
        }

        // The executor is sized to the header's bsdiff task count. assembleOldData, resetTaskCount
        // and the waits all assume that same count.
        apkPatchInfo.executor = new TaskExecutor(apkPatchInfo.header.bsdiffTaskCount);

        costTimer.startEvent(2, 10001);
        DebugFlags.debug("cost analysis", "inflate begin,time = " + costTimer.getEventStats(2, 10001).getStartTime());
        if (!assembleOldData()) {
            return false;
        }
        try {
            apkPatchInfo.compressRecords = apkPatchInfo.reader.readCompressRecords();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            errCode = -53;
            errMsg = "get compressRecord error" + ioe.getClass().getName() + " " + DebugFlags.stackTraceOf(ioe);
            failPatch(errCode);
            return false;
        }

        try {
            if (apkPatchInfo.executor != null) {
                // When awaitMode is "0", the wait is limited to 300 seconds and a timeout gives
                // -58; any other value waits with no limit.
                if (patchInfo.awaitMode.equals("0")) {
                    if (!apkPatchInfo.executor.waitForTasks(300L, TimeUnit.SECONDS)) {
                        failPatch(-58);
                        return false;
                    }
                } else {
                    apkPatchInfo.executor.waitForAllTasks();
                }
                if (isStopRequested()) {
                    return true;
                }

                // A non-zero errCode after the wait means a worker recorded a failure, so
                // reportFailure keeps that code and sets only the failed status.
                if (errCode == 0) {
                    apkPatchInfo.bsdiffRecords.clear();
                    apkPatchInfo.ioPool.finishInflate();
                } else {
                    reportFailure();
                    return false;
                }

            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            errMsg = "wait for inflateTaskExecutor error" + ex.getClass().getName() + " " + DebugFlags.stackTraceOf(ex);
            failPatch(-54);
            return false;
        }

        costTimer.stopEvent(2, 10001);
        DebugFlags.debug("cost analysis", "inflate done,cost = " + costTimer.getEventStats(2, 10001).getCost());
        int diffFileLen = 0;
        try {
            // The length of the diff data that follows in the patch; it is needed to skip that
            // data when bspatch already ran in an earlier run.
            diffFileLen = apkPatchInfo.reader.readInt();
            if (diffFileLen < 0) {
                errMsg = "diffFileLen < 0";
                failPatch(-1);
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = "read diffFileLen error";
            failPatch(-1);
            return false;
        }
        costTimer.startEvent(2, 10003);

        // Procedure 2 means bspatch finished earlier: the task count is reset, the diff bytes are
        // skipped and the listener gets the last task index. Procedure 3 only skips the diff
        // bytes.
        if (progress.procedure >= 2) {
            if (progress.procedure == 2) {
                try {
                    apkPatchInfo.executor.resetTaskCount(apkPatchInfo.header.bsdiffTaskCount);
                    apkPatchInfo.patchStream.skip(diffFileLen);
                    this.progressListener.onProgress(apkPatchInfo.header.bsdiffTaskCount - 1);
                    DebugFlags.debug(tag, "bspatch has been done,skip it");
                } catch (IOException ioe) {
                    errMsg = "skip bspatch error";
                    failPatch(-1);
                    ioe.printStackTrace();
                    return false;
                }
            } else if (progress.procedure == 3) {
                try {
                    DebugFlags.debug(tag, "bspatch has been done,skip it");
                    apkPatchInfo.patchStream.skip(diffFileLen);
                    DebugFlags.debug(tag, "deflate has been done,skip it");
                } catch (IOException ioe) {
                    errMsg = "skip deflate error";
                    failPatch(-1);
                    ioe.printStackTrace();
                    return false;
                }
            }
        } else {
            apkPatchInfo.executor.resetTaskCount(apkPatchInfo.header.bsdiffTaskCount);
            try {
                apkPatchInfo.bspatch = new Bspatch();
                // bspatch reads the inflated old entries and writes the new entry file. The
                // cumulative compress-record offsets mark where each new entry ends, and the
                // shared progress record lets a paused run continue.
                apkPatchInfo.bspatch.patch(filePaths.getOldEntryPath(), filePaths.getNewEntryPath(), apkPatchInfo.patchStream,
                        computeEntryOffsets(apkPatchInfo.compressRecords), progressListener,
                        progress);
                if (isStopRequested()) {
                    return true;
                }
            } catch (Exception ex2) {
                if (!isStopRequested()) {
                    ex2.printStackTrace();
                    errMsg = "BspatchError:" + ex2.getClass().getName() + " "
                            + DebugFlags.stackTraceOf(ex2);
                    failPatch(-47);
                } else {
                    DebugFlags.debug(tag, "bspatch exit because of pause");
                }
                return false;
            }
        }

        if (errCode != 0) {
            reportFailure();
            return false;
        }

        try {
            // The old APK is opened as a plain random-access stream because the 64 path copies
            // unchanged entries by raw offset rather than through the archive parser.
            apkPatchInfo.oldApkStream = new RafStream(taskParams.oldApkPath);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            errMsg = "new oldApk RafStream failed "
                    + ioe.getClass().getName() + " "
                    + DebugFlags.stackTraceOf(ioe);
            if (ioe.getMessage() != null && ioe.getMessage().contains("base.apk") && ioe.getMessage().contains("open failed")) {
                errCode = -40;
            } else {
                errCode = -45;
            }
            failPatch(errCode);
            return false;
        }

        costTimer.startEvent(2, 10005);
        // Exactly header.entryCount entries are read. Types: 0 directory, 1 data in the patch, 2
        // data copied from the old APK, 3 header only with the data bytes skipped in the output;
        // anything else gives -31.
        for (int i = 0; i < apkPatchInfo.header.entryCount; i++) {
            if (isStopRequested()) {
                return false;
            }
            try {
                apkPatchInfo.entry64 = apkPatchInfo.reader.getNextEntry64();
            } catch (Exception ex2) {
                errMsg = "getNextEntry64() failed "
                        + ex2.getClass().getName() + " "
                        + DebugFlags.stackTraceOf(ex2);
                failPatch(-15);
                ex2.printStackTrace();
                return false;
            }

            String fileName;
            try {
                fileName = new String(apkPatchInfo.entry64.localHeader.fileName, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                errMsg = "UnsupportedEncodingException when get entryFileName";
                failPatch(-1);
                return false;
            }

            if (apkPatchInfo.entry64.dataType == 0) {
                // 当datatype等于0时，是目录，无需从patch中读数据
                if (!mergeDirEntry(fileName)) {
                    return false;
                }
            } else if (apkPatchInfo.entry64.dataType == 1) {
                // 当datatype等于1时，是新增的文件，直接从patch中直接合并
                if (!mergeRawEntryFromPatch(fileName)) {
                    return false;
                }
            } else if (apkPatchInfo.entry64.dataType == 2) {
                // 当datatype等于2时，直接从旧apk中合并
                if (!mergeEntryFromOldApkV64(fileName)) {
                    return false;
                }
            } else if (apkPatchInfo.entry64.dataType == 3) {
                if (!skipEntryFromPatch(fileName)) {
                    return false;
                }
            } else {
                errMsg = "Unsupport fileDataType: " + apkPatchInfo.entry64.dataType + ",entryFileName=" + fileName;
                failPatch(-31);
                return false;
            }
        }

        if (!mergeCdfhAndEocd()) {
            return false;
        }
        costTimer.stopEvent(2, 10005);
        DebugFlags.debug(tag, "finish to write new apk except deflated file , cost:" + costTimer.getEventStats(2, 10005).getCost());

        try {
            if (apkPatchInfo.executor != null) {
                // Same bounded or unbounded wait as before the bspatch step, with a 500-second
                // limit in mode "0".
                if (patchInfo.awaitMode.equals("0")) {
                    if (!apkPatchInfo.executor.waitForTasks(500L, TimeUnit.SECONDS)) {
                        failPatch(-58);
                        return false;
                    }
                } else {
                    apkPatchInfo.executor.waitForAllTasks();
                }
            }
            if (isStopRequested()){
                return false;
            }

            if (errCode == 0) {
                apkPatchInfo.ioPool.finishDeflate();
            } else {
                reportFailure();
                return false;
            }
        } catch (InterruptedException ex) {
            errMsg = "deflateTaskExecutor.join() error:" + ex.getClass().getName() + " " + DebugFlags.stackTraceOf(ex);
            failPatch(-1);
            ex.printStackTrace();
            return false;
        }

        // Temp files are deleted only after the rename succeeded, so a failed rename leaves them
        // for the failure path in runPatch.
        if (finishMerge()) {
            markSucceeded();
            DebugFlags.info(tag, "patch succeed");
            deleteTempFiles();
        } else {
            return false;
        }

        return true;
    }

    /**
     * Progress callback shared by Bspatch and by the resume at procedure 2.
     */
    private BspatchListener progressListener = new BspatchProgressListener(this);


    /**
     * True once pause() has run or canceled is set; the patch loops and error handlers poll it to
     * stop quietly.
     */
    public boolean isStopRequested() {
        return this.paused || this.canceled;
    }

    @Override
    public Object call() {
        return this.runPatch();
    }

    /**
     * Sets the failed status without touching errCode, for failures whose code was already
     * recorded elsewhere.
     */
    final void reportFailure() {
        if (!isStopRequested()){
            DebugFlags.debug(tag, "patchFailed errCode = " + errCode + " errMsg = " + errMsg);
        }
        setStatus(8);
    }

    /**
     * Requests a pause from another thread. It sets the flag and status 3, stops the executor from
     * taking new tasks, cancels bspatch, and closes the patch stream and old archive so blocked
     * reads on the patch thread fail. Status 4 and the saved progress come later, from runPatch's
     * finally block. A second call is ignored.
     */
    public void pause() {
        DebugFlags.debug(tag, "pause");

        if (isStopRequested()) {
            DebugFlags.info(tag, "ignore pause, stop request is running, status: " + progress.status);
            return;
        }

        paused = true;
        setStatus(3);
        reportStatus();

        if (apkPatchInfo != null && apkPatchInfo.executor != null) {
            apkPatchInfo.executor.shutdown();
        }

        if (apkPatchInfo != null && apkPatchInfo.bspatch != null) {
            apkPatchInfo.bspatch.cancel();
        }

        try {
            taskParams.patchStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            DebugFlags.warn(tag, "pause, task.patchInputStream close failed");
        }

        try {
            if (apkPatchInfo != null && apkPatchInfo.oldApk != null) {
                apkPatchInfo.oldApk.close();
                apkPatchInfo.oldApk = null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            DebugFlags.warn(tag, "pause, apkPatchInfo.oldApk close failed");
        }
    }

}
