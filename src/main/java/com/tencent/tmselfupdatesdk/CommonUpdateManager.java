/*
 * Singleton that drives a self-update of the host app. It starts an update check for its own
 * package, and `dispatchUpdate` later posts an `UpdateDispatchTask` onto a shared handler thread
 * to download either a full APK or a patch. Completed downloads come back through
 * `onDownloadFinished`, which installs the file directly or rebuilds a full APK from the patch,
 * and can copy the installed APK's channel comment into the result first. Each outcome goes
 * through `notifyAppStateChanged` to weakly held listeners and is then reported as a stat. `init2`
 * must run before anything else, since `context` and `packageName` are set only there.
 */
package com.tencent.tmselfupdatesdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.tencent.tmapkupdatesdk.ApkUpdateManager;
import com.tencent.tmapkupdatesdk.CheckUpdateListener;
import com.tencent.tmapkupdatesdk.model.ApkUpdateDetail;
import com.tencent.tmassistantbase.aidl.TMAssistantDownloadTaskInfo;
import com.tencent.tmassistantbase.common.download.ITMAssistantDownloadClientListener;
import com.tencent.tmassistantbase.common.download.TMAssistantDownloadClient;
import com.tencent.tmassistantbase.common.download.TMAssistantDownloadConst;
import com.tencent.tmassistantbase.stat.report.StatReporter;
import com.tencent.tmassistantbase.util.ApkUtil;
import com.tencent.tmassistantbase.util.HandlerThreadManager;
import com.tencent.tmassistantbase.util.TMLog;
import com.tencent.tmassistantsdk.TMAssistantCallYYB_V1;
import com.tencent.tmdownloader.TMAssistantDownloadManager;
import com.tencent.tmselfupdatesdk.channel.comment.ChannelCommentCodec;
import com.tencent.tmselfupdatesdk.model.TMSelfUpdateUpdateInfo;
import com.tencent.yybsdk.apkpatch.ApkPatchListener;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommonUpdateManager {
    /**
     * Shared by all callers; starts true from the static block, set false by `checkSelfUpdate` and
     * true by `forceCheckUpdate`.
     */
    static boolean manualCheck;
    private static CommonUpdateManager s_updateSDK_Instance;
    private CheckUpdateListener checkUpdateListener;
    private Context context;
    private ApkPatchListener apkPatchListener;
    private ITMAssistantDownloadClientListener downloadListener;
    /**
     * 0 until `forceCheckUpdate` sets it to 1; nothing in this class resets it.
     */
    protected byte checkMode;
    /**
     * Holds `WeakReference`s to registered listeners. It is copy-on-write, so the notify loops can
     * iterate while `addListener` or `clearListeners` changes it. Entries whose referent was
     * collected stay here until the next `addListener` drains `listenerQueue`.
     */
    List listeners;
    String channelId;
    protected String via;
    /**
     * Current update description, never assigned in this class. `dispatchUpdate`'s task,
     * `onDownloadFinished`, `getUpdateInfo` and `writeChannelId` all dereference it, so it must be
     * set before any of them runs.
     */
    ApkUpdateDetail updateDetail;
    /**
     * Wall-clock millis at which the asynchronous patch was started; only written in this class.
     */
    long patchStartTime;
    Handler handler;
    /**
     * Output path of the latest asynchronous patch; only `generateNewApkFromPatch` updates it,
     * while the blocking patch path uses a local.
     */
    String newApkPath;
    String packageName;
    /**
     * Receives listener references once their referents are garbage collected, so `addListener`
     * can prune them from `listeners`.
     */
    private ReferenceQueue listenerQueue;

    static {
        CommonUpdateManager.manualCheck = true;
    }

    /**
     * Private; use `getInstance`. Each callback object is given this instance so it can call back
     * into the manager, and work posted to `handler` runs on the shared handler thread's looper.
     */
    private CommonUpdateManager() {
        super();
        this.newApkPath = "";
        this.packageName = "";
        this.channelId = "";
        this.via = "";
        this.checkMode = 0;
        this.checkUpdateListener = new CheckUpdateCallback(this);
        this.apkPatchListener = new ApkPatchCallback(this);
        this.downloadListener = new DownloadTaskListener(this);
        this.listenerQueue = new ReferenceQueue();
        this.listeners = new CopyOnWriteArrayList();
        this.handler = new Handler(HandlerThreadManager.getHandlerThread().getLooper());
    }

    /**
     * Maps a listener state to a report type and code; states without a mapping are logged and
     * dropped. Example: state 4 reports type 4 with code 302 if the assistant's downloader is
     * installed, else 303. States 5 or 6 report type 6 with 402 if installed, else the default
     * 403. State 100 always reports type 4 code 301 with errorCode forced to 0, so a success
     * carrying -14 or -15 is reported as 0. State 102 reports type 6 code 401.
     */
    private void reportUpdateState(final int state, int errorCode) {
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "<reportUpdateState>,state = " + state + ",errorCode = " + errorCode);
        int reportCode = 403;
        int reportType = 6;
        switch (state) {
            case 4: {
                reportType = 4;
                if (this.isQQDownloaderInstalled()) {
                    reportCode = 302;
                    break;
                }
                reportCode = 303;
                break;
            }
            case 5:
            case 6: {
                if (this.isQQDownloaderInstalled()) {
                    reportCode = 402;
                }
                break;
            }
            case 100: {
                reportType = 4;
                reportCode = 301;
                errorCode = 0;
                break;
            }
            case 102: {
                reportCode = 401;
                break;
            }
            default: {
                reportType = -1;
                reportCode = -1;
                break;
            }
        }
        if (-1 == reportType) {
            TMLog.i("TMSelfUpdate_CommonUpdateManager", "<reportUpdateState>,state = " + state + " is not report state,return");
            return;
        }
        UpdateReporter.reportState(reportType, reportCode, errorCode);
    }

    /**
     * Installs the APK at `apkPath` only when its archive package name equals the host's. An empty
     * path or a foreign package does nothing and notifies no listener.
     */
    final void handleChannelId(final String apkPath) {
        if (!TextUtils.isEmpty(apkPath)) {
            final String archivePackageName = ApkUtil.getArchivePackageName(this.context, apkPath);
            if (this.packageName.equals(archivePackageName)) {
                UpdateReporter.reportEvent(9, new String[] { String.valueOf(109), this.packageName });
                ApkUtil.installApk(this.context, apkPath);
            }
        }
    }

    /**
     * Queues the download decision on the handler thread and returns at once. The detail passed
     * here supplies sizes and patch algorithm, while url and `updatemethod` are read from the
     * `updateDetail` field, so both should describe the same update.
     */
    void dispatchUpdate(final ApkUpdateDetail apkUpdateDetail) {
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "enter");
        this.handler.post(new UpdateDispatchTask(this, apkUpdateDetail));
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "exit");
    }

    /**
     * Blocking patch path. The output name is derived from the patch path: patch /d/p with package
     * a.b gives /d/p_a.b_new.apk. `patchNewApk` runs on the current thread and returns 0 on
     * success; any other value becomes the errorCode of state 102. An empty path does nothing and
     * notifies no one.
     */
    private void generateNewApkByPatch(final String patchPath) {
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "<patchGenInstallOld> enter");
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "patchPath: " + patchPath);
        if (!TextUtils.isEmpty(patchPath)) {
            final String newApkPath = patchPath + "_" + this.packageName + "_new.apk";
            final File file = new File(newApkPath);
            if (file.exists()) {
                // A leftover file the package manager cannot parse as an APK is deleted and
                // rebuilt; a parsable one is reused and reported as state 100 with -14.
                if (this.context.getPackageManager().getPackageArchiveInfo(newApkPath, PackageManager.GET_ACTIVITIES) != null) {
                    TMLog.i("TMSelfUpdate_CommonUpdateManager", "new apk has yet exists\uff1aurl:" + this.updateDetail.url + ";  newPath:" + newApkPath);
                    this.handleChannelId(newApkPath);
                    this.notifyAppStateChanged(100, -14, "SelfUpdate success,New Pakage is exists!");
                    TMLog.i("TMSelfUpdate_CommonUpdateManager", "exit");
                    return;
                }
                file.delete();
            }
            // State 103 goes out before the blocking patch so listeners can show progress while it
            // runs.
            this.notifyAppStateChanged(103, 0, "SelfUpdate generating new apk!");
            final long currentTimeMillis = System.currentTimeMillis();
            final int patchNewApk = ApkUpdateManager.getInstance().patchNewApk(this.packageName, patchPath, newApkPath);
            final long elapsed = System.currentTimeMillis() - currentTimeMillis;
            TMLog.i("TMSelfUpdate_CommonUpdateManager", "now begin gen New apk; result=" + patchNewApk + "; packageName=" + this.packageName + "; patchPath=" + patchPath + "; newGenApkPath=" + newApkPath);
            if (patchNewApk == 0) {
                // On success the elapsed millis is reported; on failure the result code takes its
                // place in the same slot.
                StatReporter.getInstance().reportResult("b_self_update_sdk_old_algorithm_result", true, new String[] { String.valueOf(elapsed), this.packageName });
                TMLog.i("TMSelfUpdate_CommonUpdateManager", "patchGenInstall overwriteChannelid = " + this.updateDetail.overwriteChannelid);
                // The channel comment is copied before the install call, so the file handed to the
                // installer already carries it.
                this.writeChannelId(newApkPath);
                this.handleChannelId(newApkPath);
                this.notifyAppStateChanged(100, 0, "SelfUpdate success !");
            }
            else {
                StatReporter.getInstance().reportResult("b_self_update_sdk_old_algorithm_result", false, new String[] { String.valueOf(patchNewApk), this.packageName });
                this.notifyAppStateChanged(102, patchNewApk, "SelfUpdate failure,genNewApk failure!");
            }
        }
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "exit");
    }

    /**
     * Delivers `updateInfo` to each live listener that implements `ITMSelfUpdateListener`;
     * collected references are logged and skipped, and other object types are ignored. A null
     * `updateInfo` reaches no listener.
     */
    void notifyUpdateInfo(final TMSelfUpdateUpdateInfo updateInfo) {
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "enter");
        if (updateInfo == null) {
            TMLog.i("TMSelfUpdate_CommonUpdateManager", "upateinfo == null");
        }
        else {
            TMLog.i("TMSelfUpdate_CommonUpdateManager", "upateinfo: (status = " + updateInfo.getStatus() + "; updateMedthod = " + updateInfo.getUpdateMethod() + "; newApkSize = " + updateInfo.getNewApkSize() + "; patchSize = " + updateInfo.getPatchSize() + "; newFeature = " + updateInfo.getNewFeature() + "; updateDownloadUrl = " + updateInfo.getUpdateDownloadUrl() + ")");
            if (this.listeners != null && this.listeners.size() > 0) {
                for (final WeakReference<Object> weakReference : (List<WeakReference<Object>>) this.listeners) {
                    final Object value = weakReference.get();
                    if (value == null) {
                        TMLog.e("TMSelfUpdate_CommonUpdateManager", "onCheckNeedUpdateInfo listener = null");
                    }
                    else {
                        if (!(value instanceof ITMSelfUpdateListener)) {
                            continue;
                        }
                        ((ITMSelfUpdateListener)value).onUpdateInfoReceived(updateInfo);
                    }
                }
            }
        }
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "exit");
    }

    /**
     * Starts a full-APK download keyed by `updateDetail.url`, tagging the bundle with download
     * type 1 and the new APK size. A missing client is reported as state 102 with -18. Any start
     * result other than 4 is only logged here.
     */
    final void downloadNewApk(final Bundle bundle, final ApkUpdateDetail apkUpdateDetail) throws Exception {
        if (this.getDownloadClient() != null) {
            bundle.putByte(TMAssistantDownloadConst.PARAM_DOWNLOADTYPE, (byte)1);
            bundle.putLong("file_size", apkUpdateDetail.newapksize);
            final int startDownloadTask = this.getDownloadClient().startDownloadTask(this.updateDetail.url, 2, "application/vnd.android.package-archive", null, null, bundle);
            TMLog.i("TMSelfUpdate_CommonUpdateManager", "newapk start download Result :" + startDownloadTask);
            // Per the log, 4 means the APK is already on disk. The saved path is stamped,
            // installed and reported as 100 right here, and a missing task state or save path is
            // reported as 102 with -19.
            if (4 == startDownloadTask) {
                final TMAssistantDownloadTaskInfo downloadTaskState = this.getDownloadClient().getDownloadTaskState(this.updateDetail.url);
                if (downloadTaskState != null) {
                    final String mSavePath = downloadTaskState.mSavePath;
                    TMLog.i("TMSelfUpdate_CommonUpdateManager", "newapk has yet exists\uff1aurl:" + this.updateDetail.url + "; apkPath:" + mSavePath);
                    if (!TextUtils.isEmpty(mSavePath)) {
                        TMLog.i("TMSelfUpdate_CommonUpdateManager", "downloadUpdateApk overwriteChannelid = " + this.updateDetail.overwriteChannelid);
                        this.writeChannelId(mSavePath);
                        this.handleChannelId(mSavePath);
                        this.notifyAppStateChanged(100, 0, "SelfUpdate success !");
                    }
                    else {
                        this.notifyAppStateChanged(102, -19, "SelfUpdate failure, SelfUpdateSDKErrorCode_getSavePath_IS_NULL!");
                    }
                }
                else {
                    this.notifyAppStateChanged(102, -19, "SelfUpdate failure, SelfUpdateSDKErrorCode_GetDownloadTaskState_IS_NULL!");
                }
            }
        }
        else {
            this.notifyAppStateChanged(102, -18, "SelfUpdate failure, TMAssistantDownloadSDKClient_IS_NULL!");
        }
    }

    /**
     * Asynchronous patch path. It uses the same output name and reuse rule as
     * `generateNewApkByPatch`, but records `newApkPath` and `patchStartTime` and then hands off to
     * `patchNewApkTMA`. Nothing in this method notifies listeners after the patch starts. A null
     * detail or empty path returns silently.
     */
    private void generateNewApkFromPatch(final ApkUpdateDetail updateDetail, final String patchPath) {
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "<patchGenInstallNew> enter ");
        if (updateDetail == null || TextUtils.isEmpty(patchPath)) {
            return;
        }
        final String newApkPath = patchPath + "_" + this.packageName + "_new.apk";
        this.newApkPath = newApkPath;
        final File file = new File(newApkPath);
        if (file.exists()) {
            if (this.context.getPackageManager().getPackageArchiveInfo(newApkPath, PackageManager.GET_ACTIVITIES) != null) {
                TMLog.i("TMSelfUpdate_CommonUpdateManager", "new apk has yet exists\uff1aurl:" + this.updateDetail.url + ";  newPath:" + newApkPath);
                this.handleChannelId(newApkPath);
                this.notifyAppStateChanged(100, -14, "SelfUpdate success,New Pakage is exists!");
                TMLog.i("TMSelfUpdate_CommonUpdateManager", "exit");
                return;
            }
            file.delete();
        }
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "<patchGenInstallNew> new apk dont exit or illegal, begin patch new apk ");
        this.patchStartTime = System.currentTimeMillis();
        ApkUpdateManager.getInstance().patchNewApkTMA(this.packageName, patchPath, newApkPath, updateDetail);
    }

    /**
     * Routes a completed download by `updatemethod`: 4 runs the blocking patch, 5 starts the
     * asynchronous one, and 2 stamps and installs the downloaded APK. 1 reports state 100 with
     * -15, and any other value reports 102 with -20. Unlike `downloadApkPatch`, the patch route
     * here is chosen by `updatemethod`, not `patchAlgorithm`.
     */
    final void onDownloadFinished(final String path) {
        if (this.updateDetail.updatemethod == 4) {
            this.generateNewApkByPatch(path);
        }
        else if (this.updateDetail.updatemethod == 5 && this.updateDetail != null) {
            this.generateNewApkFromPatch(this.updateDetail, path);
        }
        else {
            final int updatemethod = this.updateDetail.updatemethod;
            int state = 100;
            String message;
            int errorCode;
            if (updatemethod == 2) {
                TMLog.i("TMSelfUpdate_CommonUpdateManager", "OnDownloadSDKTaskStateChanged download finished overwriteChannelid = " + this.updateDetail.overwriteChannelid);
                this.writeChannelId(path);
                this.handleChannelId(path);
                message = "SelfUpdate success !";
                errorCode = 0;
            }
            else if (this.updateDetail.updatemethod == 1) {
                message = "SelfUpdate success, NO Update!";
                errorCode = -15;
            }
            else {
                message = "OnDownloadSDKTaskStateChanged,OnDownloadSDKTaskStateChanged,unknown exception!";
                errorCode = -20;
                state = 102;
            }
            this.notifyAppStateChanged(state, errorCode, message);
        }
    }

    /**
     * Converts the server's `updatemethod` to the public code: 1 gives 0, 2 gives 1, 4 or 5 give
     * 2, anything else 0. Status is always 0.
     */
    final TMSelfUpdateUpdateInfo getUpdateInfo() {
        int updateMethod;
        if (this.updateDetail.updatemethod == 1) {
            updateMethod = 0;
        }
        else if (this.updateDetail.updatemethod == 2) {
            updateMethod = 1;
        }
        else if (this.updateDetail.updatemethod == 4 || this.updateDetail.updatemethod == 5) {
            updateMethod = 2;
        }
        else {
            updateMethod = 0;
        }
        return new TMSelfUpdateUpdateInfo(0, updateMethod, this.updateDetail.newapksize, this.updateDetail.patchsize, this.updateDetail.newFeature, this.updateDetail.url, this.updateDetail.overwriteChannelid, this.updateDetail.versionname, this.updateDetail.versioncode);
    }

    /**
     * True only when the assistant library's install check returns 0; any exception counts as not
     * installed.
     */
    private boolean isQQDownloaderInstalled() {
        try {
            if (TMAssistantCallYYB_V1.getInstance().checkQQDownloaderInstalled() == 0) {
                return true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Same shape as `downloadNewApk`, but with download type 3, the patch size and the patch MIME
     * type. For an already-present patch (result 4), `patchAlgorithm` 32 or 64 selects the
     * asynchronous generator and any other value the blocking one. Example: algorithm 16 runs
     * `generateNewApkByPatch` on the calling thread, which is the handler thread when reached
     * through `dispatchUpdate`.
     */
    void downloadApkPatch(final Bundle bundle, final ApkUpdateDetail apkUpdateDetail) throws Exception {
        if (this.getDownloadClient() != null) {
            bundle.putByte(TMAssistantDownloadConst.PARAM_DOWNLOADTYPE, (byte)3);
            bundle.putLong("file_size", apkUpdateDetail.patchsize);
            final int startDownloadTask = this.getDownloadClient().startDownloadTask(this.updateDetail.url, 2, "application/tm.android.apkdiff", null, null, bundle);
            TMLog.i("TMSelfUpdate_CommonUpdateManager", "apkPatch start download Result :" + startDownloadTask);
            if (4 == startDownloadTask) {
                final TMAssistantDownloadTaskInfo downloadTaskState = this.getDownloadClient().getDownloadTaskState(this.updateDetail.url);
                if (downloadTaskState != null) {
                    final String mSavePath = downloadTaskState.mSavePath;
                    TMLog.i("TMSelfUpdate_CommonUpdateManager", "apkPatch has yet exists\uff1aurl:" + this.updateDetail.url + ";  patchPath:" + mSavePath);
                    if (apkUpdateDetail.patchAlgorithm != 32 && apkUpdateDetail.patchAlgorithm != 64) {
                        this.generateNewApkByPatch(mSavePath);
                    }
                    else {
                        this.generateNewApkFromPatch(apkUpdateDetail, mSavePath);
                    }
                }
                else {
                    this.notifyAppStateChanged(102, -19, "SelfUpdate failure, SelfUpdateSDKErrorCode_GetDownloadTaskState_IS_NULL!");
                }
            }
        }
        else {
            this.notifyAppStateChanged(102, -18, "SelfUpdate failure, TMAssistantDownloadSDKClient_IS_NULL!");
        }
    }

    /**
     * Sends the state to every live `ITMSelfUpdateListener`, then reports it, even when no
     * listener is registered. An exception thrown by a listener propagates to the caller and skips
     * the report.
     */
    void notifyAppStateChanged(final int state, final int errorCode, final String errorMsg) {
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "enter");
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "onAppStateChanged state: " + state + "; errorCode: " + errorCode + "; errorMsg: " + errorMsg);
        final Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            final Object value = ((WeakReference<Object>)iterator.next()).get();
            if (value == null) {
                TMLog.i("TMSelfUpdate_CommonUpdateManager", "listener == null");
            }
            else {
                if (!(value instanceof ITMSelfUpdateListener)) {
                    continue;
                }
                ((ITMSelfUpdateListener)value).onDownloadAppStateChanged(state, errorCode, errorMsg);
            }
        }
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "exit");
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "test0629 state = " + state + ", 100:success, 102:failture");
        this.reportUpdateState(state, errorCode);
    }

    /**
     * Lazily creates the singleton under the class lock, so concurrent first calls share one
     * instance.
     */
    public static synchronized CommonUpdateManager getInstance() {
        if (CommonUpdateManager.s_updateSDK_Instance == null) {
            CommonUpdateManager.s_updateSDK_Instance = new CommonUpdateManager();
        }
        return CommonUpdateManager.s_updateSDK_Instance;
    }

    /**
     * Fetches the named download client on every call and registers `downloadListener` on it each
     * time. It returns null when the manager has none, which callers turn into state 102 with -18.
     */
    TMAssistantDownloadClient getDownloadClient() {
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "enter");
        final TMAssistantDownloadClient downloadSDKClient = TMAssistantDownloadManager.getInstance(this.context).getDownloadSDKClient("selfUpdateSDK_client_sdkupdate");
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "get selfUpdateSDK_client_sdkupdate");
        if (downloadSDKClient != null) {
            downloadSDKClient.registerDownloadTaskListener(this.downloadListener);
        }
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "returnValue(client): " + downloadSDKClient);
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "exit");
        return downloadSDKClient;
    }

    /**
     * Sets the `context` and `packageName` used throughout and wires the check and patch callbacks
     * into `ApkUpdateManager`. `channelId` and `via` are stored here and later copied into every
     * download bundle.
     */
    public void init2(final Context context, final String channelId, final String via) {
        this.context = context;
        TMAssistantCallYYB_V1.getInstance().initTMAssistantCallYYBApi(this.context);
        this.packageName = this.context.getPackageName();
        ApkUpdateManager.getInstance().init(this.context);
        ApkUpdateManager.getInstance().setApkPatchListener(this.apkPatchListener);
        ApkUpdateManager.getInstance().addCheckUpdateListener(this.checkUpdateListener);
        this.channelId = channelId;
        this.via = via;
    }

    /**
     * Only when `overwriteChannelid` is 1, passes the installed APK's `sourceDir` and `apkPath` to
     * `ChannelCommentCodec.writeOldCommentToNewFile`. Any failure, including a missing package, is
     * logged and swallowed, so the caller's install step still runs.
     */
    protected void writeChannelId(final String apkPath) {
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "enter overwriteChannelid = " + this.updateDetail.overwriteChannelid);
        try {
            if (this.updateDetail.overwriteChannelid == 1) {
                TMLog.i("TMSelfUpdate_CommonUpdateManager", "writeChannelIdPath: " + apkPath);
                final PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.packageName, 0);
                if (packageInfo != null) {
                    final String sourceDir = packageInfo.applicationInfo.sourceDir;
                    TMLog.i("TMSelfUpdate_CommonUpdateManager", "writeOldCommentToNewFile; result=" + ChannelCommentCodec.writeOldCommentToNewFile(sourceDir, apkPath) + "; packageName=" + this.packageName + "; oldApk=" + sourceDir + "; newGenApkPath=" + apkPath);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            TMLog.e("TMSelfUpdate_CommonUpdateManager", "exception: ", ex);
        }
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "exit");
    }

    /**
     * Registers `referent` weakly and returns true, or false for null. It first drains
     * `listenerQueue` to drop references whose listeners were collected. It then returns early if
     * the same object, by identity, is already present, so repeated calls do not duplicate
     * notifications. The caller must keep its own strong reference or the listener can disappear.
     */
    public boolean addListener(final Object referent) {
        if (referent == null) {
            return false;
        }
        while (true) {
            final Reference value = this.listenerQueue.poll();
            if (value == null) {
                break;
            }
            this.listeners.remove(value);
        }
        final Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            if (((WeakReference) iterator.next()).get() == referent) {
                return true;
            }
        }
        final WeakReference<Object> weakReference = new WeakReference<Object>(referent, this.listenerQueue);
        this.listeners.add(weakReference);
        return true;
    }

    /**
     * Starts an update check for the host package only; no result is returned here, and it goes to
     * the check callback registered in `init2`.
     */
    public void checkSelfUpdate() {
        UpdateReporter.reportAction(23, String.valueOf(104));
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "enter");
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "hostPackageName: " + this.packageName);
        final ArrayList<String> list = new ArrayList<String>();
        list.add(this.packageName);
        this.manualCheck = false;
        ApkUpdateManager.getInstance().checkUpdate(list);
        StatReporter.getInstance().reportEvent("checkSelfUpdate");
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "exit");
    }

    /**
     * Same check as `checkSelfUpdate`, but marks it manual and sets `checkMode` to 1, which stays
     * set. It reports state type 3 code 201 in place of the action and event that
     * `checkSelfUpdate` sends.
     */
    public void forceCheckUpdate() {
        UpdateReporter.reportState(3, 201, 0);
        final ArrayList<String> list = new ArrayList<String>();
        list.add(this.packageName);
        this.manualCheck = true;
        this.checkMode = 1;
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "checkUpdate: hostPackageName = " + this.packageName);
        ApkUpdateManager.getInstance().checkUpdate(list);
    }

    /**
     * Drops all registrations at once. References still waiting in `listenerQueue` are harmless
     * later, because removing an absent element does nothing.
     */
    public void clearListeners() {
        if (this.listeners != null) {
            this.listeners.clear();
        }
    }
}
