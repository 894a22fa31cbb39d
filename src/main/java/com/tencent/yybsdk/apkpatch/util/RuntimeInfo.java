/*
 * Facts about the running host for the patch report: the extra info and state the host sets, and
 * a summary of the device.
 */
package com.tencent.yybsdk.apkpatch.util;

import com.tencent.yybsdk.apkpatch.util.device.DeviceInfo;

public class RuntimeInfo {
    private static final RuntimeInfo instance = new RuntimeInfo();

    private String extraInfo = "";
    private int state;

    public static RuntimeInfo getInstance() {
        return instance;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Brand, model, OS, ROM, font scale, screen and CPU facts, comma-separated.
     */
    public String getSummary() {
        return DeviceInfo.brand + "," + DeviceInfo.model + "," + DeviceInfo.manufacturer + "," + DeviceInfo.product
                + "," + DeviceInfo.osVersion + "," + DeviceInfo.sdkVersion + "," + DeviceInfo.romType
                + "," + DeviceInfo.hardware[0] + "," + DeviceInfo.hardware[1] + "," + DeviceInfo.fontScale
                + "," + DeviceInfo.screenWidth + "x" + DeviceInfo.screenHeight + "," + DeviceInfo.cpuInfo.trim();
    }
}
