/*
 * Passes every download state, error code and message to the manager's listeners first. Only state
 * 4 goes further: the task is looked up by its URL on the same client to find where it was saved.
 * A save path leads to onDownloadFinished. A missing task or an empty path is reported as state
 * 102 with error -19.
 */
package com.tencent.tmselfupdatesdk;

import android.text.TextUtils;

import com.tencent.tmassistantbase.aidl.TMAssistantDownloadTaskInfo;
import com.tencent.tmassistantbase.common.download.ITMAssistantDownloadClientListener;
import com.tencent.tmassistantbase.common.download.TMAssistantDownloadClient;
import com.tencent.tmassistantbase.util.TMLog;

/**
 * Hands each state of the update's download on to the listeners; a finished download (4) goes on
 * with its saved file.
 */
class DownloadTaskListener implements ITMAssistantDownloadClientListener {
    final CommonUpdateManager manager;

    DownloadTaskListener(final CommonUpdateManager manager) {
        super();
        this.manager = manager;
    }

    public void OnDownloadSDKTaskStateChanged(final TMAssistantDownloadClient client, final String url, final int state, final int errorCode, final String errorMsg) {
        TMLog.i("TMSelfUpdate_CommonUpdateManager", "OnDownloadSDKTaskStateChanged url=" + url + "; state=" + state + "; errorCode=" + errorCode);
        // This notice comes first, so listeners see state 4 before the manager's next step or its
        // 102 failure.
        this.manager.notifyAppStateChanged(state, errorCode, errorMsg);
        if (state == 4) {
            final TMAssistantDownloadTaskInfo task = client.getDownloadTaskState(url);
            if (task != null && !TextUtils.isEmpty(task.mSavePath)) {
                this.manager.onDownloadFinished(task.mSavePath);
            }
            else {
                this.manager.notifyAppStateChanged(102, -19, "SelfUpdate failure, SelfUpdateSDKErrorCode_getSavePath_IS_NULL!");
            }
        }
    }
}
