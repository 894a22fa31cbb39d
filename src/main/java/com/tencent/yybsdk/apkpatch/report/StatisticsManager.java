/*
 * Collects statistics for each patch task and sends them as one report. createTask builds a
 * PatchTaskInfo and keeps it in pendingTasks under its task id; callers then fill in times and
 * codes. reportTask turns the info into ordered string fields through buildReport, sends them
 * through a reflective call, and drops the task. buildReport also writes the same summary to a
 * debug log and a log file.
 */
package com.tencent.yybsdk.apkpatch.report;

import android.os.Build;
import android.text.TextUtils;

import com.tencent.yybsdk.apkpatch.SdkConfig;
import com.tencent.yybsdk.apkpatch.util.ZipUtils;
import com.tencent.yybsdk.apkpatch.util.DebugFlags;
import com.tencent.yybsdk.apkpatch.util.FileUtils;
import com.tencent.yybsdk.apkpatch.util.RuntimeInfo;
import com.tencent.yybsdk.apkpatch.util.device.DeviceInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatisticsManager
{
  private static StatisticsManager instance;
  /**
   * A counter appended to generated ids so that ids made in the same millisecond differ; it is
   * changed only inside the synchronized nextTaskId.
   */
  private static int sequence = 0;
  /**
   * Holds task id to info from createTask until reportTask. ConcurrentHashMap rejects null keys,
   * so params with a null mTaskId make createTask throw NullPointerException.
   */
  private ConcurrentHashMap pendingTasks = new ConcurrentHashMap();
  
  private StatisticsManager() {}
  
  // Derives the patch algorithm from the download url
  private int getAlgorithm(String url)
  {
    // The order matters because "patch32" and "patch64" also contain "patch". For example, a url
    // ending "x.patch64" gives 64, "a.patch" gives 2, and a url with neither gives -1. A null url
    // throws.
    if (url.contains("patch32")) {
      return 32;
    }
    if (url.contains("patch64")) {
      return 64;
    }
    if (url.contains("patch")) {
      return 2;
    }
    return -1;
  }
  
  public static StatisticsManager getInstance()
  {
    if (instance == null) {
      instance = new StatisticsManager();
    }
    return instance;
  }
  
  private synchronized String nextTaskId()
  {
    // Example: appId "demo", time 123456 and sequence 5 give "demo_123456-5", and sequence becomes
    // 6.
    long now = System.currentTimeMillis();
    StringBuilder builder = new StringBuilder();
    builder.append(SdkConfig.appId);
    builder.append("_");
    builder.append(now);
    builder.append("-");
    int current = sequence;
    sequence = current + 1;
    builder.append(current);
    return builder.toString();
  }
  
  private HashMap buildReport(PatchTaskInfo info)
  {
    // LinkedHashMap keeps insertion order, so fields go out in the order they are put here even
    // though the declared type is HashMap.
    HashMap report = new LinkedHashMap();
    report.put("B1", info.mTaskId);
    report.put("B2", "" + SdkConfig.appVersion);
    // Free-text values are URL-encoded as UTF-8. If encoding fails, the key is simply left out.
    if (!TextUtils.isEmpty(SdkConfig.appName)) {
      try
      {
        report.put("B3", URLEncoder.encode(SdkConfig.appName, "UTF-8"));
      }
      catch (UnsupportedEncodingException encodingError)
      {
        encodingError.printStackTrace();
      }
    }
    report.put("B4", "v1.8.5");
    if (!TextUtils.isEmpty(RuntimeInfo.getInstance().getExtraInfo())) {
      try
      {
        report.put("B5", URLEncoder.encode(RuntimeInfo.getInstance().getExtraInfo(), "UTF-8"));
      }
      catch (UnsupportedEncodingException encodingError)
      {
        encodingError.printStackTrace();
      }
    }
    report.put("B6", info.mPackageName);
    report.put("B7", "" + info.mVersionCode);
    report.put("B8", "" + info.mPluginVersionCode);
    report.put("B9", "" + info.mPluginVersionName);
    report.put("B10", info.mCancelList);
    report.put("B11", "" + info.mUseCertDigest);
    report.put("B12", info.mSupportPlatform);
    report.put("B13", "" + info.mDownloadStartTime);
    report.put("B14", "" + info.mDownloadEndTime);
    report.put("B15", "" + info.mDownloadRetryCounter);
    report.put("B16", "" + info.mLastErrorCode);
    report.put("B17", "" + info.mDownloadAPkFileLen);
    report.put("B18", "" + info.mAPkStartTime);
    report.put("B19", "" + info.mAPkEndTime);
    report.put("B20", "" + info.mStartTime);
    report.put("B21", "" + info.mEndTime);
    report.put("B22", "" + info.mMergeEndTime);
    report.put("B23", "" + info.mBackupCounter);
    report.put("B24", "" + info.mNewInstallCounter);
    report.put("B25", "" + info.mErrorCode);
    String encodedMsg = "";
    if (!TextUtils.isEmpty(info.mEncodeMsg)) {
      try
      {
        encodedMsg = URLEncoder.encode(info.mEncodeMsg, "UTF-8");
        // The cut applies to the encoded text. For example, a 1200-character encoded message keeps
        // its first 1000 characters.
        if (encodedMsg.length() > 1000) {
          encodedMsg = encodedMsg.substring(0, 1000);
        }
        report.put("B26", encodedMsg);
      }
      catch (UnsupportedEncodingException encodingError)
      {
        encodingError.printStackTrace();
      }
    }
    // The algorithm is derived from the url only while unset (-1), and the result is written back
    // into info.
    if (info.mAlgorithm == -1) {
      info.mAlgorithm = getAlgorithm(info.mUrl);
    }
    report.put("B27", "" + info.mAlgorithm);
    report.put("B29", "" + RuntimeInfo.getInstance().getState());
    report.put("B31", "" + info.mResultCode);
    report.put("B32", info.mSnifferUrl);
    if (!TextUtils.isEmpty(SdkConfig.appId)) {
      try
      {
        report.put("B33", URLEncoder.encode(SdkConfig.appId, "UTF-8"));
      }
      catch (UnsupportedEncodingException encodingError)
      {
        encodingError.printStackTrace();
      }
    }
    report.put("B34", info.mFramework);
    report.put("B37", info.mUrl);
    String cutMd5 = "";
    // Only a successful task gets B38, plus B46 (end minus start) and B47 (end minus download
    // end). An empty prefix is replaced by text saying whether the patched file exists.
    if (info.mResultCode == 0)
    {
      cutMd5 = ZipUtils.getPrefixBeforeSigBlock(info.mPatchApkPath);
      if (TextUtils.isEmpty(cutMd5)) {
        cutMd5 = "cutEocdMd5New empty,exists:" + new File(info.mPatchApkPath).exists();
      }
      report.put("B38", cutMd5);
      report.put("B46", "" + (info.mEndTime - info.mStartTime));
      report.put("B47", "" + (info.mEndTime - info.mDownloadEndTime));
    }
    report.put("B45", info.mCurrentProcessName);
    report.put("B48", info.mSrvEocdCutMd5);
    if (info.mResultCode == 0) {
      // mSrvEocdCutMd5 must be non-null, because the log line below also calls equals on it for
      // every report. On failure, cutMd5 stays "".
      if (info.mSrvEocdCutMd5.equals(cutMd5)) {
        report.put("B49", "1");
      } else {
        report.put("B49", "0");
      }
    }
    // Step timings and device details are added only for the 64 algorithm.
    if (info.mAlgorithm == 64)
    {
      report.put("B50", info.mDownloadStartTime + "," + info.mStep1Time + "," + info.mStep2Time + "," + info.mStep3Time + "," + info.mStep4Time + "," + info.mStep5Time + "," + info.mStep6Time);
      report.put("B51", Build.HARDWARE + "," + DeviceInfo.cpuCoreCount + "," + DeviceInfo.maxCpuFreq + "," + DeviceInfo.minCpuFreq);
      report.put("B52", "" + DeviceInfo.totalMemory);
      report.put("B54", "" + info.mDecodedDataLen);
      report.put("B55", "" + info.mPatchApkFileSize);
      report.put("B56", info.mNotifyStep1Time + "," + info.mLauncherStartTime + "," + info.mNotifyStep2Time + "," + info.mNotifyStep3Time);
    }
    report.put("B53", "" + info.mNotifyStartTime);
    report.put("B57", RuntimeInfo.getInstance().getSummary());
    if (info.mErrorCode < 0) {
      // Only a negative error code attaches FileUtils.describeDir output for mFilesDir.
      report.put("B58", FileUtils.describeDir(info.mFilesDir));
    }
    DebugFlags.logInfo("StatisticsManager", report.toString());
    DebugFlags.logToFile("TMUpdateSDKTaskInfo", "apkupdate.log", "ApkPatchLog :\n {mPackageName:" + info.mPackageName + ",\n mAlgorithm:" + info.mAlgorithm + ",\n mDownloadStartTime:" + new Date(info.mDownloadStartTime) + ",\n mDownloadEndTime:" + new Date(info.mDownloadEndTime) + ",\n mStartTime:" + new Date(info.mStartTime) + ",\n mEndTime:" + new Date(info.mEndTime) + ",\n costTime:" + (info.mEndTime - info.mStartTime) + ",\n feelTime:" + (info.mEndTime - info.mDownloadEndTime) + ",\n SeverApkCutEocdMd5:" + info.mSrvEocdCutMd5 + ",\n PatchApkCutEocdMd5:" + cutMd5 + ",\n MD5Check:" + info.mSrvEocdCutMd5.equals(cutMd5) + ",\n url:" + info.mUrl + ",\n mErrorCode:" + info.mErrorCode + ",\n mResultCode:" + info.mResultCode + ",\n encodeMsg:" + encodedMsg + "," + "}");
    return report;
  }
  
  public PatchTaskInfo createTask(PatchTaskParams params)
  {
    PatchTaskInfo info = new PatchTaskInfo();
    // The fields are copied one by one and the given mTaskId is used as is; only a null params
    // gets a generated id. put replaces any earlier info stored under the same id.
    if (params != null)
    {
      info.mTaskId = params.mTaskId;
      info.mPackageName = params.mPackageName;
      info.mVersionCode = params.mVersionCode;
      info.mPluginVersionCode = params.mPluginVersionCode;
      info.mPluginVersionName = params.mPluginVersionName;
      info.mCancelList = params.mCancelList;
      info.mUseCertDigest = params.mUseCertDigest;
      info.mSupportPlatform = params.mSupportPlatform;
      info.mAPkEndTime = params.mPatchEndTime;
      info.mAPkStartTime = params.mPatchStartTime;
      info.mDownloadRetryCounter = params.mDownloadRetryCounter;
      info.mSnifferUrl = params.mSnifferUrl;
      info.mFramework = params.mFramework;
      info.mUrl = params.mUrl;
      info.mCurrentProcessName = params.mCurrentProcessName;
    }
    else
    {
      info.mTaskId = nextTaskId();
    }
    pendingTasks.put(info.mTaskId, info);
    return info;
  }
  
  public void reportTask(PatchTaskInfo info)
  {
    if (info == null) {
      return;
    }
    boolean success;
    // The success flag is true only for result code 0 and is passed as the last argument of the
    // call.
    if (info.mResultCode == 0) {
      success = true;
    } else {
      success = false;
    }
    // Sends the report through Beacon's UserAction, looked up by reflection
    try
    {
      // buildReport runs inside this try, so its exceptions are caught along with a missing class
      // or method. Such failures are only printed and reportTask never throws.
      Class.forName("com.tencent.beacon.event.UserAction").getDeclaredMethod("onUserAction", new Class[] { String.class, Boolean.TYPE, Long.TYPE, Long.TYPE, Map.class, Boolean.TYPE }).invoke(null, new Object[] { "TMUpdateSDKTaskInfo", Boolean.valueOf(true), Integer.valueOf(0), Integer.valueOf(0), buildReport(info), Boolean.valueOf(success) });
    }
    catch (Throwable error)
    {
      error.printStackTrace();
    }
    // The task is removed even when sending failed, so it is never reported twice from here.
    pendingTasks.remove(info.mTaskId);
  }
}
