/*
 * Handles download state callbacks for a patch. State 5 is reported as a failure, state 4 goes to
 * the MD5 check, and any other state is ignored. On a match the file is copied over the patch file
 * and its MD5 is stored. Each failure is reported once and ends the handling.
 */
package com.tencent.tmselfupdatesdk.patch;

import com.tencent.tmassistantbase.aidl.TMAssistantDownloadTaskInfo;
import com.tencent.tmassistantbase.common.download.ITMAssistantDownloadClientListener;
import com.tencent.tmassistantbase.common.download.TMAssistantDownloadClient;
import com.tencent.tmassistantbase.jce.GetHotSdkUpdateResponse;
import com.tencent.tmassistantbase.util.FileUtil;
import com.tencent.tmassistantbase.util.Logger;
import com.tencent.tmselfupdatesdk.util.StatReporter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 补丁包下载监听：下载完成后用服务器下发的MD5校验，通过则复制为补丁文件并保存其MD5，
 * 不通过则删除下载的文件。
 */
class PatchDownloadListener implements ITMAssistantDownloadClientListener {
	final PatchManager manager;

	PatchDownloadListener(PatchManager manager) {
		this.manager = manager;
	}

	@Override
	public void OnDownloadSDKTaskStateChanged(TMAssistantDownloadClient client, String url, int state, int errorCode, String errorMsg) {
		Logger.debug("PatchManager", "补丁包下载状态变化. url=" + url + " state=" + state + " errorCode=" + errorCode);
		// Read once here, so the check uses the response the manager held when this callback
		// fired.
		GetHotSdkUpdateResponse resp = manager.response;
		if (state == 5) {
			// 下载失败
			StatReporter.report("patchDownloadFail", false, url, String.valueOf(errorCode));
			return;
		}
		if (state != 4) {
			return;
		}
		TMAssistantDownloadTaskInfo task = client.getDownloadTaskState(url);
		String path = task == null ? null : task.mSavePath;
		String md5 = FileUtil.getFileMd5(path);
		// A null response also counts as a mismatch, so a download that finishes before any
		// response is deleted instead of kept; letter case is ignored when comparing.
		if (md5 == null || resp == null || !md5.equalsIgnoreCase(resp.patchMD5)) {
			Logger.error("PatchManager", "补丁包MD5与服务器下发的MD5不匹配，删除下载的文件.");
			com.tencent.yybsdk.apkpatch.util.FileUtil.delete(path);
			StatReporter.report("patchDownloadFailWrongMd5", false, md5, resp == null ? "" : resp.patchMD5);
			return;
		}
		try {
			// REPLACE_EXISTING lets a new patch overwrite the previous patch file, while the
			// downloaded file stays where it is.
			Files.copy(new File(path).toPath(), new File(manager.getPatchFilePath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e) {
			Logger.error("PatchManager", "保存补丁文件失败: " + e);
			StatReporter.report("patchDownloadFail", false, url, e.toString());
			return;
		}
		// The MD5 is saved only after the copy succeeded, so it always describes the file now at
		// getPatchFilePath.
		manager.saveString("key_patch_md5", md5);
		StatReporter.report("patchDownloadSuccess", true, manager.versionKey(resp.patchSdkVersion, resp.patchBuilderNum));
	}
}
