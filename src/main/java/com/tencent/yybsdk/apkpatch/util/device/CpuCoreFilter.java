/*
 * Accepts the per-core entries of /sys/devices/system/cpu: "cpu" followed by digits only.
 */
package com.tencent.yybsdk.apkpatch.util.device;

import java.io.File;
import java.io.FileFilter;

public class CpuCoreFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		return file.getName().matches("cpu[0-9]+");
	}
}
