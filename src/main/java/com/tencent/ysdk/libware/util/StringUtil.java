package com.tencent.ysdk.libware.util;

public class StringUtil {

    /**
     * True for null and for the empty string.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
