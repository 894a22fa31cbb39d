/*
 * Stand-in for the APK update client (outside code). checkUpdate asks the update server (the
 * setting serverUrl; server.UpdateServer in the tests) about each package's installed version, on a
 * background thread, and answers the CheckUpdateListeners with one ApkUpdateDetail per package
 * (the server answers "key=value" lines named as its fields). patchNewApk and patchNewApkTMA build
 * the new APK from the installed APK and a patch with the project's APK patch engine (PatchTask):
 * patchNewApk on the caller's thread, returning 0 or the engine's error code; patchNewApkTMA on a
 * background thread, answering the ApkPatchListener.
 */
package com.tencent.tmapkupdatesdk;

import android.content.Context;

import com.tencent.tmapkupdatesdk.model.ApkUpdateDetail;
import com.tencent.yybsdk.apkpatch.ApkPatchListener;
import com.tencent.yybsdk.apkpatch.PatchListener;
import com.tencent.yybsdk.apkpatch.PatchTask;
import com.tencent.yybsdk.apkpatch.PatchTaskParams;
import com.tencent.yybsdk.apkpatch.storage.progress.ProgressStore;
import com.tencent.yybsdk.apkpatch.stream.PatchInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ApkUpdateManager {
    public static String serverUrl = "http://update.example/check";
    private static final ApkUpdateManager instance = new ApkUpdateManager();
    private final List<CheckUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private Context context;
    private ApkPatchListener patchListener;

    public static ApkUpdateManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setApkPatchListener(ApkPatchListener listener) {
        this.patchListener = listener;
    }

    public void addCheckUpdateListener(CheckUpdateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void checkUpdate(final List packageNames) {
        new Thread(() -> {
            ArrayList<ApkUpdateDetail> details = new ArrayList<>();
            try {
                for (Object name : packageNames) {
                    details.add(ask((String) name));
                }
            } catch (Exception e) {
                for (CheckUpdateListener listener : listeners) {
                    listener.onCheckUpdateFailed(e.toString());
                }
                return;
            }
            for (CheckUpdateListener listener : listeners) {
                listener.onCheckUpdateSucceed(details);
            }
        }).start();
    }

    private ApkUpdateDetail ask(String packageName) throws Exception {
        int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "?package="
                + URLEncoder.encode(packageName, "UTF-8") + "&versioncode=" + versionCode).openConnection();
        if (connection.getResponseCode() != 200) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        Properties answer = new Properties();
        try (InputStream in = connection.getInputStream()) {
            answer.load(in);
        }
        ApkUpdateDetail detail = new ApkUpdateDetail();
        detail.packageName = packageName;
        detail.versioncode = Integer.parseInt(answer.getProperty("versioncode", "0"));
        detail.versionname = answer.getProperty("versionname");
        detail.updatemethod = Integer.parseInt(answer.getProperty("updatemethod", "1"));
        detail.url = answer.getProperty("url");
        detail.newapksize = Long.parseLong(answer.getProperty("newapksize", "0"));
        detail.patchsize = Long.parseLong(answer.getProperty("patchsize", "0"));
        detail.patchAlgorithm = Integer.parseInt(answer.getProperty("patchAlgorithm", "0"));
        detail.overwriteChannelid = Integer.parseInt(answer.getProperty("overwriteChannelid", "0"));
        detail.newFeature = answer.getProperty("newFeature");
        return detail;
    }

    /** The old-algorithm call carries no algorithm: 32 opens the patch, whose header picks the engine's path. */
    public int patchNewApk(String packageName, String patchPath, String newApkPath) {
        return (Integer) build(packageName, patchPath, newApkPath, 32)[0];
    }

    public void patchNewApkTMA(final String packageName, final String patchPath, final String newApkPath, final ApkUpdateDetail detail) {
        new Thread(() -> {
            Object[] result = build(packageName, patchPath, newApkPath, detail.patchAlgorithm);
            patchListener.onPatchResult(packageName, (Integer) result[0], (String) result[1]);
        }).start();
    }

    /** Runs one PatchTask; answers {0 or the error code, the message}. */
    private Object[] build(String packageName, String patchPath, String newApkPath, int algorithm) {
        final Object[] result = { -1, "" };
        final CountDownLatch done = new CountDownLatch(1);
        try {
            PatchTaskParams params = new PatchTaskParams();
            params.taskId = packageName;
            params.oldApkPath = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.sourceDir;
            params.newApkPath = newApkPath;
            params.algorithm = (short) algorithm;
            params.patchStream = new PatchInputStream(patchPath);
            // The final status (4 and up) reaches the listener after call() returns.
            int status = (Integer) new PatchTask(params, new PatchListener() {
                public void onStatusChanged(PatchTaskParams p, int status, int errCode, String errMsg) {
                    if (status >= 4) {
                        result[0] = status == 7 ? 0 : errCode != 0 ? errCode : -1;
                        result[1] = errMsg;
                        done.countDown();
                    }
                }

                public void onProgressChanged(PatchTaskParams p, int percent) {
                }
            }, new ProgressStore()).call();
            if (!done.await(60, TimeUnit.SECONDS) && status == 7) {
                result[0] = 0;
            }
        } catch (Exception e) {
            result[1] = e.toString();
        }
        return result;
    }
}
