/*
 * Stand-in for the hot-patch answer (outside code): ret 0 has patch, 1 rollback, 2 no patch; the
 * patch's address, SDK version, build number, size, allowed networks (netType: bits 1, 2, 4 for
 * mobile networks; 0 wifi only) and MD5.
 */
package com.tencent.tmassistantbase.jce;

import com.qq.taf.jce.JceStruct;

public class GetHotSdkUpdateResponse extends JceStruct {
    public int ret;
    public String patchUrl;
    public int patchSdkVersion;
    public int patchBuilderNum;
    public long patchSize;
    public long netType;
    public String patchMD5;
}
