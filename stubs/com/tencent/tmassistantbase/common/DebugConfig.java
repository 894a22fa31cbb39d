/*
 * Stand-in for the app-store assistant base library's debug switch (outside code, not in this
 * project): only the flag the callers read.
 */
package com.tencent.tmassistantbase.common;

public class DebugConfig {
	public static boolean enabled = false;
}
