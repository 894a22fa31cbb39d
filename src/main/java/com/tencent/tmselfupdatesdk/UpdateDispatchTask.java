/*
 * Runnable posted by `CommonUpdateManager.dispatchUpdate` that decides, on the manager's handler
 * thread, how to fetch an update. It builds a download bundle from the manager's `packageName`,
 * `channelId` and `via`, then branches on the manager's current `updateDetail.updatemethod`.
 */
package com.tencent.tmselfupdatesdk;

import android.os.Bundle;

import com.tencent.tmapkupdatesdk.model.ApkUpdateDetail;
import com.tencent.tmassistantbase.common.download.TMAssistantDownloadConst;
import com.tencent.tmassistantbase.util.TMLog;

class UpdateDispatchTask implements Runnable
{
    final CommonUpdateManager manager;
    /**
     * Detail captured at dispatch time, passed on only for sizes and patch algorithm; method and
     * url come from `manager.updateDetail` when the task runs.
     */
    final ApkUpdateDetail detail;
    
    UpdateDispatchTask(final CommonUpdateManager manager, final ApkUpdateDetail updateDetail) {
        super();
        this.manager = manager;
        this.detail = updateDetail;
    }
    
    /**
     * `updatemethod` 4 or 5 downloads a patch, 2 the full APK, 1 reports state 100 with -15, and
     * anything else reports 102 with -20. Any Throwable, including a null `updateDetail`, becomes
     * that same 102/-20 failure instead of escaping onto the handler thread.
     */
    public void run() {
        try {
            String packageName;
            // Null package name and url become empty strings, and only for the log line.
            if (this.manager.updateDetail.packageName != null) {
                packageName = this.manager.updateDetail.packageName;
            }
            else {
                packageName = "";
            }
            String url;
            if (this.manager.updateDetail.url != null) {
                url = this.manager.updateDetail.url;
            }
            else {
                url = "";
            }
            TMLog.i("TMSelfUpdate_CommonUpdateManager", "selfUpdateDetail:pakgname=" + packageName + "; versioncode=" + this.manager.updateDetail.versioncode + "; updatemethod=" + this.manager.updateDetail.updatemethod + "; url=" + url + "; overwriteChannelid=" + this.manager.updateDetail.overwriteChannelid);
            final Bundle bundle = new Bundle();
            bundle.putString(TMAssistantDownloadConst.PARAM_TASK_PACKNAME, this.manager.packageName);
            bundle.putString(TMAssistantDownloadConst.PARAM_CHANNELID, this.manager.channelId);
            bundle.putString(TMAssistantDownloadConst.PARAM_VIA, this.manager.via);
            if (this.manager.updateDetail.updatemethod == 4 || this.manager.updateDetail.updatemethod == 5) {
                this.manager.downloadApkPatch(bundle, this.detail);
            }
            else if (this.manager.updateDetail.updatemethod == 2) {
                this.manager.downloadNewApk(bundle, this.detail);
            }
            else if (this.manager.updateDetail.updatemethod == 1) {
                this.manager.notifyAppStateChanged(100, -15, "SelfUpdate success, NO Update!");
            }
            else {
                this.manager.notifyAppStateChanged(102, -20, "SelfUpdate failure, UNKNOWN EXCEPTION!");
            }
        }
        catch (Throwable t) {
            this.manager.notifyAppStateChanged(102, -20, "SelfUpdate failure, UNKNOWN EXCEPTION!");
            TMLog.e("TMSelfUpdate_CommonUpdateManager", "exception:", t);
            t.printStackTrace();
        }
    }
}
