/*
 * Stand-in for the APK update client's answer about one package (outside code): the fields of the
 * update server's answer (see ApkUpdateManager). updatemethod is 1 no update, 2 new APK, 4 patch
 * (old algorithm), 5 patch with patchAlgorithm 32 or 64; url is the file to download.
 */
package com.tencent.tmapkupdatesdk.model;

public class ApkUpdateDetail {
    public String packageName;
    public int versioncode;
    public String versionname;
    public int updatemethod;
    public String url;
    public long newapksize;
    public long patchsize;
    public int patchAlgorithm;
    public int overwriteChannelid;
    public String newFeature;
}
