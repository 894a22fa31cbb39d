/*
 * The host app's identity as the patch reports name it; the host sets it once at start.
 */
package com.tencent.yybsdk.apkpatch;

public class SdkConfig
{
  public static String appId = "";
  public static int appVersion;
  public static String appName = "";
}
