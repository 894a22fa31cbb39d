/*
 * Looks for the detail whose package name matches the manager's. It keeps that detail and sends
 * listeners manager.getUpdateInfo(). When manualCheck is set it goes straight on to dispatchUpdate
 * with the detail. A check with no matching detail, including an empty list, falls through to
 * onCheckUpdateFailed.
 */
package com.tencent.tmselfupdatesdk;

import com.tencent.tmapkupdatesdk.CheckUpdateListener;
import com.tencent.tmapkupdatesdk.model.ApkUpdateDetail;
import com.tencent.tmassistantbase.util.TMLog;
import com.tencent.tmselfupdatesdk.model.TMSelfUpdateUpdateInfo;

import java.util.ArrayList;

/**
 * The update client's answer to a check: keeps the game's detail as updateDetail and tells the
 * listeners; a forced check (manualCheck) goes on into the update.
 */
class CheckUpdateCallback implements CheckUpdateListener {
    final CommonUpdateManager manager;

    CheckUpdateCallback(final CommonUpdateManager manager) {
        super();
        this.manager = manager;
    }

    public void onCheckUpdateSucceed(final ArrayList<ApkUpdateDetail> details) {
        for (final ApkUpdateDetail detail : details) {
            if (this.manager.packageName.equals(detail.packageName)) {
                this.manager.updateDetail = detail;
                this.manager.notifyUpdateInfo(this.manager.getUpdateInfo());
                if (CommonUpdateManager.manualCheck) {
                    this.manager.dispatchUpdate(detail);
                }
                // Stops at the first match, so later details for the same package are ignored.
                return;
            }
        }
        this.onCheckUpdateFailed("no update detail for " + this.manager.packageName);
    }

    public void onCheckUpdateFailed(final String errorMsg) {
        TMLog.e("TMSelfUpdate_CommonUpdateManager", "onCheckUpdateFailed: " + errorMsg);
        // Listeners still get an answer on failure: a fixed info object with 1 as its first value
        // and zero or null for the rest.
        this.manager.notifyUpdateInfo(new TMSelfUpdateUpdateInfo(1, 0, 0, 0, null, null, 0, null, 0));
    }
}
