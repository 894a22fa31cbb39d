/*
 * Detects MIUI when any one of three MIUI system properties is present, and reports the pair
 * "MIUI" and its version name, which stays "0" if the name cannot be read.
 */
package com.tencent.yybsdk.apkpatch.util.device;

import java.io.IOException;

public class MiuiUtils {
	public static boolean isMiui() {
		try {
			SystemProperties prop = SystemProperties.getInstance();
			return (prop.get("ro.miui.ui.version.code", null) != null
					|| prop.get("ro.miui.ui.version.name", null) != null || prop
						.get("ro.miui.internal.storage", null) != null);
		} catch (IOException e) {
			return false;
		}
	}

	public static String[] getMiuiInfo() {
		String[] info = { "MIUI", "0" };
		try {
			SystemProperties prop = SystemProperties.getInstance();
			info[1] = prop.get("ro.miui.ui.version.name", "0");
		} catch (Exception e) {
		}
		return info;
	}
}
