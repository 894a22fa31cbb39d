/*
 * Runs manager.loadPatch and publishes the patch as the manager's patchInfo only when loader info
 * comes back.
 */
package com.tencent.tmselfupdatesdk.patch;

import android.content.Context;

import com.tencent.tmassistantbase.util.Logger;

/**
 * 在子线程中加载补丁包（在主线程调用 loadPatchFromFile 时使用）
 */
class PatchLoadTask implements Runnable {
	final PatchManager manager;
	final PatchInfo patchInfo;
	final Context context;

	PatchLoadTask(PatchManager manager, PatchInfo patchInfo, Context context) {
		this.manager = manager;
		this.patchInfo = patchInfo;
		this.context = context;
	}

	@Override
	public void run() {
		patchInfo.loaderInfo = manager.loadPatch(context, patchInfo);
		if (patchInfo.loaderInfo != null) {
			synchronized (manager) {
				manager.patchInfo = patchInfo;
			}
			Logger.debug("PatchManager", "PatchLoadTask. succeed! mPatchInfo=" + patchInfo);
		}
		// Cleared both after a successful load and after a null result, so the loading flag does
		// not stay set after a failed load.
		manager.loading = false;
	}
}
