/*
 * Measures the patch time from manager.patchStartTime. On success it reports that time and the
 * package name, writes the channel id into manager.newApkPath, handles it, and tells listeners
 * state 100. On failure it reports the result code and tells listeners state 102, with resultCode
 * as the error code.
 */
package com.tencent.tmselfupdatesdk;

import com.tencent.tmassistantbase.stat.report.StatReporter;
import com.tencent.tmassistantbase.util.TMLog;
import com.tencent.yybsdk.apkpatch.ApkPatchListener;

/**
 * The end of a patchNewApkTMA build of manager.newApkPath: on success the channel id and the
 * install, as for the old algorithm.
 */
class ApkPatchCallback implements ApkPatchListener {
    final CommonUpdateManager manager;

    ApkPatchCallback(final CommonUpdateManager manager) {
        super();
        this.manager = manager;
    }

    public void onPatchResult(final String packageName, final int resultCode, final String errorMsg) {
        final long elapsed = System.currentTimeMillis() - this.manager.patchStartTime;
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "onPatchResult; result=" + resultCode + "; packageName=" + packageName + "; newGenApkPath=" + this.manager.newApkPath + "; errorMsg=" + errorMsg);
        if (resultCode == 0) {
            StatReporter.getInstance().reportResult("b_self_update_sdk_new_algorithm_result", true, new String[] { String.valueOf(elapsed), packageName });
            // The channel id is written into the generated APK before handleChannelId reads it
            // from the same path.
            this.manager.writeChannelId(this.manager.newApkPath);
            this.manager.handleChannelId(this.manager.newApkPath);
            this.manager.notifyAppStateChanged(100, 0, "SelfUpdate success !");
        }
        else {
            StatReporter.getInstance().reportResult("b_self_update_sdk_new_algorithm_result", false, new String[] { String.valueOf(resultCode), packageName });
            this.manager.notifyAppStateChanged(102, resultCode, "SelfUpdate failure,genNewApk failure!");
        }
    }
}
