/*
 * Stand-in for the APK update client's check listener (outside code): the answer to checkUpdate.
 */
package com.tencent.tmapkupdatesdk;

import com.tencent.tmapkupdatesdk.model.ApkUpdateDetail;

import java.util.ArrayList;

public interface CheckUpdateListener {
    void onCheckUpdateSucceed(ArrayList<ApkUpdateDetail> details);

    void onCheckUpdateFailed(String errorMsg);
}
