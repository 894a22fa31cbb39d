/*
 * Reads the ROM's build properties from /system/build.prop; getInstance fails with an IOException
 * where that file cannot be read.
 */
package com.tencent.yybsdk.apkpatch.util.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SystemProperties {
	private final Properties properties = new Properties();

	private SystemProperties() throws IOException {
		try (InputStream in = new FileInputStream(new File("/system/build.prop"))) {
			properties.load(in);
		}
	}

	public static SystemProperties getInstance() throws IOException {
		return new SystemProperties();
	}

	public String get(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}
}
