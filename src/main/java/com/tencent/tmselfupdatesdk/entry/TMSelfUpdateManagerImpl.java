package com.tencent.tmselfupdatesdk.entry;

/**
 * The patchable entry of the self-update SDK. A hot patch holds its own class under this name;
 * PatchManager loads it and asks it for the SDK's name and version. This is the built-in one.
 */
public class TMSelfUpdateManagerImpl {
    private static TMSelfUpdateManagerImpl instance;

    public static synchronized TMSelfUpdateManagerImpl getInstance() {
        if (instance == null) {
            instance = new TMSelfUpdateManagerImpl();
        }
        return instance;
    }

    public String getSDKName() {
        return "selfUpdate";
    }

    public String getSDKVersionName() {
        return "3.0.1";
    }

    public int getSDKVersionCode() {
        return 3010;
    }

    public int getSDKBuildNo() {
        return 33;
    }
}
