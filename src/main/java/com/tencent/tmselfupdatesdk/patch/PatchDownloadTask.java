/*
 * Runnable that stamps today against the patch's version key and then starts the download with the
 * manager's shared listener.
 */
package com.tencent.tmselfupdatesdk.patch;

import com.tencent.tmassistantbase.common.SettingsStore;
import com.tencent.tmassistantbase.util.FileUtil;
import com.tencent.tmassistantbase.util.Logger;
import com.tencent.tmselfupdatesdk.DownloadManager;

/**
 * 下载补丁包：记下该补丁版本今天已下载过，再通过下载服务下载 filePath（补丁包地址），
 * 完成后交给补丁下载监听器校验。
 */
class PatchDownloadTask implements Runnable {
	final PatchManager manager;
	final String today;
	final PatchInfo patchInfo;
	final String filePath;

	PatchDownloadTask(PatchManager manager, String today, PatchInfo patchInfo, String filePath) {
		this.manager = manager;
		this.today = today;
		this.patchInfo = patchInfo;
		this.filePath = filePath;
	}

	@Override
	public void run() {
		// Written before the download starts, so the day counts as used even when the download
		// later fails.
		SettingsStore.getInstance().putString(manager.versionKey(patchInfo.sdkVersionCode, patchInfo.buildNo), today);
		int state = DownloadManager.getInstance().startDownload(filePath, FileUtil.getFileNameFromUrl(filePath), manager.downloadListener);
		Logger.debug("PatchManager", "PatchDownloadTask. url=" + filePath + " state=" + state);
		// 状态4表示已下载完成
		if (4 == state) {
			// A start state of 4 means the file is already downloaded, so the listener is called
			// here directly to run the same MD5 check and copy.
			manager.downloadListener.OnDownloadSDKTaskStateChanged(DownloadManager.getInstance().getDownloadClient(null), filePath, 4, 0, "");
		}
	}
}
