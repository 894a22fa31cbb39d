/*
 * The statistics parameters a caller knows before a patch task starts. StatisticsManager.createTask
 * copies them into the task's PatchTaskInfo; mTaskId is the key the record is kept under.
 */
package com.tencent.yybsdk.apkpatch.report;

public class PatchTaskParams
{
  public String mTaskId;
  public String mPackageName;
  public int mVersionCode;
  public int mPluginVersionCode;
  public String mPluginVersionName;
  public String mCancelList;
  public int mUseCertDigest;
  public String mSupportPlatform;
  public long mPatchStartTime;
  public long mPatchEndTime;
  public long mDownloadRetryCounter;
  public String mSnifferUrl;
  public String mFramework;
  /**
   * The patch download url; buildReport derives the algorithm from it while none is set.
   */
  public String mUrl = "";
  public String mCurrentProcessName;
}
