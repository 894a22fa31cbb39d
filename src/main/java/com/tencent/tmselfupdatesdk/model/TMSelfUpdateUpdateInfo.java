/*
 * Holds one check result for a game in final fields set once by the constructor; the getters read
 * back the status, the method, both sizes, the feature text and the download URL.
 */
package com.tencent.tmselfupdatesdk.model;

/**
 * The answer to a check as a game sees it: status 0 when the check worked (1 when it failed),
 * update method 0 none, 1 new APK, 2 patch.
 */
public class TMSelfUpdateUpdateInfo {
    /**
     * All fields are final, so a result never changes after it is built and can be shared between
     * threads once published.
     */
    private final int status;
    private final int updateMethod;
    private final long newApkSize;
    private final long patchSize;
    private final String newFeature;
    private final String updateDownloadUrl;
    private final int overwriteChannelid;
    private final String versionName;
    private final int versionCode;

    /**
     * Arguments are positional, and newApkSize and patchSize are both long while
     * overwriteChannelid and versionCode are both int, so swapping either pair still compiles but
     * stores the values in the wrong fields.
     */
    public TMSelfUpdateUpdateInfo(final int status, final int updateMethod, final long newApkSize, final long patchSize, final String newFeature, final String updateDownloadUrl, final int overwriteChannelid, final String versionName, final int versionCode) {
        super();
        this.status = status;
        this.updateMethod = updateMethod;
        this.newApkSize = newApkSize;
        this.patchSize = patchSize;
        this.newFeature = newFeature;
        this.updateDownloadUrl = updateDownloadUrl;
        this.overwriteChannelid = overwriteChannelid;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    public int getStatus() {
        return this.status;
    }

    public int getUpdateMethod() {
        return this.updateMethod;
    }

    public long getNewApkSize() {
        return this.newApkSize;
    }

    public long getPatchSize() {
        return this.patchSize;
    }

    public String getNewFeature() {
        return this.newFeature;
    }

    public String getUpdateDownloadUrl() {
        return this.updateDownloadUrl;
    }
}
