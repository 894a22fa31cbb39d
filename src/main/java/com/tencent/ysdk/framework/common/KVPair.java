package com.tencent.ysdk.framework.common;

/**
 * A key and value pair of strings.
 */
public class KVPair {
    public String key;
    public String value;
}
