/*
 * The engine's answer to one patch build that a caller started for a package: resultCode 0 when
 * the new APK was built, else the engine's error code, with its message.
 */
package com.tencent.yybsdk.apkpatch;

public interface ApkPatchListener {
    void onPatchResult(String packageName, int resultCode, String errorMsg);
}
