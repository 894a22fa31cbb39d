/*
 * Runnable wrapper that lets refreshPatchFromNetwork run off the calling thread; it holds only the
 * manager and the context.
 */
package com.tencent.tmselfupdatesdk.patch;

import android.content.Context;

/**
 * 在子线程中拉取补丁包信息
 */
class PatchRefreshTask implements Runnable {
	final PatchManager manager;
	final Context context;

	PatchRefreshTask(PatchManager manager, Context context) {
		this.manager = manager;
		this.context = context;
	}

	@Override
	public void run() {
		manager.refreshPatchFromNetwork(context);
	}
}
