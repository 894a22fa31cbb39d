package com.tencent.tmselfupdatesdk;

import com.tencent.tmselfupdatesdk.model.TMSelfUpdateUpdateInfo;

/**
 * What a game hears from self-update: each update state (the download's, 103 building the new
 * APK, 100 done, 102 failed) with its error code, and the answer to each check.
 */
public interface ITMSelfUpdateListener {
    void onDownloadAppStateChanged(int state, int errorCode, String errorMsg);

    void onUpdateInfoReceived(TMSelfUpdateUpdateInfo updateInfo);
}
