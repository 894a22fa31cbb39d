/*
 * Process-wide state of the device-ID service: whether the native library counts as loaded,
 * whether init has completed, and the SDK version.
 */
package com.tencent.turingfd.sdk.ams.ad;

public class SdkState {
    public static final String VERSION = "1.0.0";
    public static volatile boolean libraryLoaded = false;
    public static volatile boolean initialized = false;

    public static String getVersionInfo() {
        return VERSION;
    }
}
