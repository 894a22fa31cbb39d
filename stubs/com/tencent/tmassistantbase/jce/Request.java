/*
 * Stand-in for the protocol's request envelope (outside code): the head with the asking SDK's
 * name and version, and the packed body.
 */
package com.tencent.tmassistantbase.jce;

import com.qq.taf.jce.JceStruct;

public class Request extends JceStruct {
    public Head head = new Head();
    public byte[] body;

    public static class Head extends JceStruct {
        public SdkInfo sdkInfo = new SdkInfo();
    }

    public static class SdkInfo extends JceStruct {
        public String name;
        public String versionName;
        public int versionCode;
        public String builderNum;
    }
}
