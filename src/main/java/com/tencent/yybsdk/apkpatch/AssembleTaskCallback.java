/*
 * The task listener of a patch's inflate and deflate tasks: the first error a task reports
 * becomes the patch's errCode and errMsg, which the patch checks after waiting for its tasks.
 */
package com.tencent.yybsdk.apkpatch;

import com.tencent.yybsdk.apkpatch.task.TaskListener;

public class AssembleTaskCallback implements TaskListener {
    private final PatchTask task;

    public AssembleTaskCallback(PatchTask task) {
        this.task = task;
    }

    @Override
    public synchronized void onError(int code, String message) {
        if (task.errCode == 0) {
            task.errMsg = message;
            task.errCode = code;
        }
    }

    @Override
    public void onInflateError(int code) {
        onError(code, "inflate task error " + code);
    }

    @Override
    public void onDeflateError(int code) {
        onError(code, "deflate task error " + code);
    }
}
