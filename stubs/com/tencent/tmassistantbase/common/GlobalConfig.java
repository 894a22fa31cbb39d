/*
 * Stand-in for the assistant library's global switches (outside code): only the debug flag.
 */
package com.tencent.tmassistantbase.common;

public class GlobalConfig {
    public static boolean isDebug = false;
}
