/*
 * The statistics record of one patch task, made by StatisticsManager.createTask and filled by the
 * task until reportTask turns it into the B-fields of one report.
 */
package com.tencent.yybsdk.apkpatch.report;

public class PatchTaskInfo
{
  public String mTaskId;
  public String mPackageName;
  public int mVersionCode;
  public int mPluginVersionCode;
  public String mPluginVersionName;
  public String mCancelList;
  public int mUseCertDigest;
  public String mSupportPlatform;
  public long mDownloadStartTime;
  public long mDownloadEndTime;
  public long mDownloadRetryCounter;
  public int mLastErrorCode;
  public long mDownloadAPkFileLen;
  public long mAPkStartTime;
  public long mAPkEndTime;
  public long mStartTime;
  public long mEndTime;
  public long mMergeEndTime;
  public int mBackupCounter;
  public int mNewInstallCounter;
  public int mErrorCode;
  public String mEncodeMsg;
  /**
   * -1 until known; buildReport then derives it from mUrl.
   */
  public int mAlgorithm = -1;
  public String mUrl = "";
  /**
   * 0 for success; buildReport adds the success-only fields for it.
   */
  public int mResultCode;
  public String mSnifferUrl;
  public String mFramework;
  public String mPatchApkPath;
  public String mCurrentProcessName;
  /**
   * The server's MD5 of the new APK in front of its signing block, compared with the patched
   * file's.
   */
  public String mSrvEocdCutMd5 = "";
  /**
   * The bsdiff path's phase costs (temp files, inflate, bspatch, prepare, merge) and the inflate
   * start.
   */
  public long mStep1Time;
  public long mStep2Time;
  public long mStep3Time;
  public long mStep4Time;
  public long mStep5Time;
  public long mStep6Time;
  public long mDecodedDataLen;
  public long mPatchApkFileSize;
  public long mNotifyStartTime;
  public long mNotifyStep1Time;
  public long mNotifyStep2Time;
  public long mNotifyStep3Time;
  public long mLauncherStartTime;
  /**
   * The folder described in the report of a failed task.
   */
  public String mFilesDir;
  /**
   * How a patch task waits for its workers: "0" for at most 300 (inflate) and 500 (deflate)
   * seconds, anything else without a limit.
   */
  public String awaitMode = "0";
}
