/*
 * Acts on the hot-SDK update reply for PatchManager, reading and writing its fields directly. A
 * reply offering a patch is checked against the loaded version, the network type and the recorded
 * exception versions. Only a patch that passes all three checks goes to DownloadManager. A
 * rollback reply deletes the patch file and re-initialises the update manager. Failures are only
 * logged.
 */
package com.tencent.tmselfupdatesdk.patch;

import com.tencent.tmassistantbase.jce.GetHotSdkUpdateResponse;
import com.tencent.tmassistantbase.net.NetworkUtil;
import com.tencent.tmassistantbase.util.FileUtil;
import com.tencent.tmassistantbase.util.Logger;
import com.tencent.tmselfupdatesdk.DownloadManager;
import com.tencent.tmselfupdatesdk.TMSelfUpdateManager;
import com.tencent.tmselfupdatesdk.util.StatReporter;

/**
 * 补丁包请求回调类
 */
class PatchCallback implements UpdateCallback {
	final PatchManager manager;
	
	PatchCallback(PatchManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void onRequestFailed(int errorCode) {
		Logger.error("PatchManager", "PatchManager >> mUpdateCallback.onRequestFailed. errorCode=" + errorCode);
	}

	@Override
	public void onRequestSucceed(GetHotSdkUpdateResponse resp) {
		Logger.debug("PatchManager", "PatchManager >> mUpdateCallback.onRequestSucceed.");
		/* 保存本次请求成功时间 */
		manager.saveLong("key_last_request_patch_success_time", System.currentTimeMillis());
		if (resp == null) {
			return;
		}
		String event = null;
		String[] eventUserData;
		switch (resp.ret) {
		case 0: // RET_HAS_PATCH
			Logger.debug("PatchManager", "PatchManager >> mUpdateCallback.onRequestSucceed. RET_HAS_PATCH. \n" + "patchUrl="
					+ resp.patchUrl + "\n" + "patchSdkVersion=" + resp.patchSdkVersion + "\n" + "patchBuilderNum="
					+ resp.patchBuilderNum + "\n" + "patchSize=" + resp.patchSize + "\n" + "netType=" + resp.netType
					+ "\n" + "patchMD5=" + resp.patchMD5);
			
			// Kept on the manager so later steps can read the accepted reply; it is set even when
			// the checks below give up.
			manager.response = resp;
			
			StatReporter.report("getPatchSuccess", true, manager.versionKey(manager.response.patchSdkVersion, manager.response.patchBuilderNum));
			
			// Rejects a patch that is not newer than the loaded one or than the built-in version
			// 3010; e.g. a loaded 3020 with a reply of 3020 gives up.
			if ((manager.patchInfo != null && manager.response.patchSdkVersion <= manager.patchInfo.sdkVersionCode) ||
				(manager.response.patchSdkVersion <= 3010)) {
				// 如果返回的补丁包版本号小于等于当前的版本号，则抛弃该更新
				Logger.error("PatchManager", "返回的补丁包版本小于或等于当前版本，不下载补丁！");
				event = "giveupPatchDownloadForLowVersion";
				eventUserData = new String[] {
						manager.versionKey(manager.response.patchSdkVersion, manager.response.patchBuilderNum)
				};
			}
			else if (!NetworkUtil.isWifi() && (manager.response.netType & 7L) == 0L) {
				// 不下载
				Logger.debug("PatchManager", "当前无wifi，后台下发的配置为" + manager.response.netType + ". 不下载补丁.");
				// Off Wi-Fi, the patch is fetched only if any of the low three bits of netType is
				// set.
				event = "giveupPatchDownloadForNettype";
				eventUserData = new String[] {
						manager.versionKey(manager.response.patchSdkVersion, manager.response.patchBuilderNum),
						NetworkUtil.getNetworkType().name(),
						String.valueOf(manager.response.netType)
				};
			}
			else if (manager.getExceptionVersions().contains(
						manager.versionKey(manager.response.patchSdkVersion, manager.response.patchBuilderNum))) {
				// 该补丁在此手机上跑出过异常，不下载
				Logger.debug("PatchManager", "当前补丁在此手机上发生过异常，不下载补丁.");
				// Keys have the form version-build, matching what markVersionException stores
				// after a patch failed on this device.
				event = "giveupPatchDownloadForException";
				eventUserData = new String[] {
						manager.versionKey(manager.response.patchSdkVersion, manager.response.patchBuilderNum)
				};
			}
			else {
				StatReporter.report("startPatchDownload", true, manager.versionKey(manager.response.patchSdkVersion, manager.response.patchBuilderNum));
				
				String url = resp.patchUrl;
				String fileName = FileUtil.getFileNameFromUrl(url);
				Logger.debug("PatchManager", "url=" + url + ". fileName=" + fileName);
				// 开始下载更新包，状态4表示已下载完成
				int state = DownloadManager.getInstance().startDownload(resp.patchUrl, fileName, manager.downloadListener);
				// When the file is already downloaded, the listener is called directly with state
				// 4 so it takes the same completion path as a fresh download.
				if (4 == state) {
					Logger.debug("PatchManager", "PatchManager >> mUpdateCallback.onRequestSucceed. 更新包已存在。");
					manager.downloadListener.OnDownloadSDKTaskStateChanged(DownloadManager.getInstance().getDownloadClient(null), resp.patchUrl, 4, 0, "");
				}
				// Returns rather than breaking, since the startPatchDownload event was already
				// reported above.
				return;
			}
			break;
		case 1: // RET_ROLLBACK
			Logger.debug("PatchManager", "PatchManager >> mUpdateCallback.onRequestSucceed. RET_ROLLBACK.");
			// Deleting the file and flagging rolledBack make getPatchInfo return null and the next
			// request use the built-in identity.
			com.tencent.yybsdk.apkpatch.util.FileUtil.delete(manager.getPatchFilePath());
			if (manager.patchInfo != null) {
				manager.patchInfo.rolledBack = true;
			}
			TMSelfUpdateManager.getInstance().reInit();
			
			event = "revertPatchSuccess";
			eventUserData = new String[] {
					manager.versionKey(resp.patchSdkVersion, resp.patchBuilderNum)
			};
			break;
		case 2: // RET_NO_PATCH
			Logger.debug("PatchManager", "PatchManager >> mUpdateCallback.onRequestSucceed. RET_NO_PATCH.");
			return;
		default:
			return;
		}
		StatReporter.report(event, true, eventUserData);
	}

}
