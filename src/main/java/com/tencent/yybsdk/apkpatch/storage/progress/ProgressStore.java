/*
 * Keeps the progress of a paused patch job in a file beside its new APK ("<new apk>.progress"),
 * so a later PatchTask for the same old APK, patch and new APK resumes it.
 */
package com.tencent.yybsdk.apkpatch.storage.progress;

import com.tencent.yybsdk.apkpatch.PatchProgress;
import com.tencent.yybsdk.apkpatch.PatchTaskParams;
import com.tencent.yybsdk.apkpatch.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ProgressStore {
    private static File fileOf(String newApkPath) {
        return new File(newApkPath + ".progress");
    }

    public synchronized boolean saveProgress(PatchProgress progress) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileOf(progress.newApkPath)))) {
            out.writeObject(progress);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The stored progress, or null when there is none for these files.
     */
    public synchronized PatchProgress loadProgress(PatchTaskParams params) {
        File file = fileOf(params.newApkPath);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            PatchProgress progress = (PatchProgress) in.readObject();
            boolean same = progress.oldApkPath.equals(params.oldApkPath) && progress.patchPath.equals(params.patchStream.getPath());
            return same ? progress : null;
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized void clearProgress(PatchTaskParams params) {
        FileUtil.delete(fileOf(params.newApkPath).getPath());
    }
}
