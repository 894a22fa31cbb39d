/*
 * Gathers device facts in a static initializer that runs once, when the class is first used. It
 * copies Build fields, reads the font scale through reflection, gets ROM info through MiuiUtils or
 * VendorRomUtils, and reads CPU and memory figures from /proc and /sys. Most helpers fall back to
 * a default value when a read fails. Storage figures are recomputed on every call, picking
 * internal or external free space from the path. initScreenSize caches portrait-oriented
 * dimensions in mutable static fields after its first success.
 */
package com.tencent.yybsdk.apkpatch.util.device;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

public class DeviceInfo {
	public static final String osVersion;
	public static final int sdkVersion;
	public static final RomType romType;
	public static final float fontScale;
	public static final String brand;
	public static final String model;
	public static final String manufacturer;
	public static final String product;
	/**
	 * Two-element array holding a ROM name and version, both already passed through sanitize;
	 * unlike the fields around it, it is not final.
	 */
	public static String[] hardware;

	public static final String cpuInfo;
	public static final int cpuCoreCount;
	public static final int maxCpuFreq;
	public static final int minCpuFreq;
	public static final long totalMemory;

	/**
	 * A path containing /data/data counts as internal storage. Any other path, null included, is
	 * SDCARD only while external storage is mounted, and UNKNOWN otherwise.
	 */
	public static StorageType getStorageType(String path) {
		if (null == path || !path.contains("/data/data")) {
			if (isExternalStorageMounted()) {
				return StorageType.SDCARD;

			}
			return StorageType.UNKNOWN;

		}
		return StorageType.PHONE;
	}

	public static boolean isExternalStorageMounted() {
		try {
			return "mounted".equals(Environment.getExternalStorageState());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Set only after a successful read, so a failed initScreenSize is tried again on the next
	 * call.
	 */
	private static boolean screenInitialized = false;

	public static int screenWidth = 0;
	public static int screenHeight = 0;

	/**
	 * 读取一次屏幕尺寸并按竖屏方向保存，读取失败时返回false
	 */
	public static boolean initScreenSize(Context context) {
		if (screenInitialized) {
			return true;
		}

		if (null == context) {
			return false;
		}

		try {
			int width = context.getResources().getDisplayMetrics().widthPixels;
			int height = context.getResources().getDisplayMetrics().heightPixels;
			int orientation = context.getResources().getConfiguration().orientation;
			// Dimensions are stored in portrait form: in landscape, a 1920x1080 reading stores
			// width 1080 and height 1920. Any other orientation value stores the shorter side as
			// both width and height.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				screenWidth = width;
				screenHeight = height;
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				screenWidth = height;
				screenHeight = width;
			} else {
				screenWidth = Math.min(width, height);
				screenHeight = screenWidth;
			}
		} catch (Exception ex) {
			return false;
		}

		screenInitialized = true;
		return true;
	}

	public static long getInternalAvailableBytes() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		// Four blocks are held back as a reserve; for example, 10 free blocks of 4096 bytes report
		// 24576. Fewer than four free blocks give a negative product, which is clamped to 0 below.
		long availableBlocks = stat.getAvailableBlocks() - 4L;
		long availSize = availableBlocks * blockSize;
		if (availSize < 0) {
			return 0;
		}
		return availSize;
	}

	public static long getAvailableBytes(String path) {
		StorageType st = getStorageType(path);
		if (st == StorageType.PHONE) {
			return getInternalAvailableBytes();
		} else if (st == StorageType.SDCARD) {
			return getExternalAvailableBytes();
		}
		// -1 marks an UNKNOWN storage type, distinct from the 0 that the byte helpers return for
		// full or unmounted storage.
		return -1;
	}

	public static long getExternalAvailableBytes() {
		long availSize = 0;
		// Unmounted storage yields 0; mounted storage gets the same four-block reserve and clamp
		// as the internal case.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			String sdcardRoot = Environment.getExternalStorageDirectory()
					.getPath();
			File sdcard_filedir = new File(sdcardRoot);

			StatFs stat = new StatFs(sdcard_filedir.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks() - 4L;
			availSize = availableBlocks * blockSize;
			if (availSize < 0) {
				return 0;
			}
		}
		return availSize;
	}

	/**
	 * Drops spaces, control characters and the separators / _ & | -, so "V12.5 - Global" becomes
	 * "V12.5Global"; null or empty input gives "".
	 */
	private static String sanitize(String property) {
		if (TextUtils.isEmpty(property)) {
			return "";
		}
		StringBuffer sbuff = new StringBuffer();
		char[] cc = property.toCharArray();
		for (int i = 0; i < cc.length; i++) {
			if (cc[i] > 32 && cc[i] != '/' && cc[i] != '_' && cc[i] != '&'
					&& cc[i] != '|' && cc[i] != '-')
				sbuff.append(cc[i]);
		}
		return sbuff.toString();
	}

	/**
	 * Reads the system-wide configuration through ActivityManagerNative.getDefault() by
	 * reflection; any exception along the way falls back to a scale of 1.0.
	 */
	private static float readFontScale() {
		try {
			Class<?> clzManager = Class
					.forName("android.app.ActivityManagerNative");
			Method getDefaultMethod = clzManager.getMethod("getDefault");
			Object activityManager = getDefaultMethod.invoke(clzManager);
			Method getConfigurationMethod = activityManager.getClass()
					.getMethod("getConfiguration");
			Configuration conf = (Configuration) getConfigurationMethod
					.invoke(activityManager);
			return conf.fontScale;
		} catch (Exception e) {
		}
		return 1.0f;
	}

	private static RomType detectRomType() {
		return RomType.UNKNOWN;

	}

	private static long readTotalMemory() {
		BufferedReader br = null;
		FileReader fr = null;
		try {
			fr = new FileReader("/proc/meminfo");
			br = new BufferedReader(fr, 8192);
			String line = br.readLine();
			// Only the first line of /proc/meminfo is used, which on Linux is MemTotal in kB.
			// "MemTotal: 3918652 kB" parses the text between ':' and 'k' to 3918652, and dividing
			// by 1024 gives 3826 MB. Any exception returns 0.
			if (line != null) {
				return Long.parseLong(line.substring(line.indexOf(':') + 1,
						line.indexOf('k')).trim()) / 1024;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return 0;
	}

	private static String readCpuInfo() {
		String result = "";
		FileReader fr = null;
		BufferedReader localBufferedReader = null;
		try {
			fr = new FileReader("/proc/cpuinfo");

			localBufferedReader = new BufferedReader(fr, 8192);
			// Tokens after the first two are joined, each followed by a space, so "Processor :
			// AArch64 Processor rev 4" gives "AArch64 Processor rev 4 ". An IOException leaves the
			// empty string.
			String[] tokens = localBufferedReader.readLine().split(
					"\\s+");
			for (int i = 2; i < tokens.length; i++) {
				result = result + tokens[i] + " ";
			}
		} catch (IOException e) {
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (localBufferedReader != null) {
				try {
					localBufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		return result;
	}

	private static int countCpuCores() {
		int cores = 1;
		try {
			File cpuDir = new File("/sys/devices/system/cpu/");

			// Counts the entries that CpuCoreFilter accepts. If listing fails, listFiles returns
			// null, and the resulting exception leaves the default of 1.
			File[] files = cpuDir.listFiles(new CpuCoreFilter());

			cores = files.length;
		} catch (Exception e) {
		}
		return cores;
	}

	private static int readMaxCpuFreq() {
		FileReader fr = null;
		BufferedReader localBufferedReader = null;
		try {
			fr = new FileReader(
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
			localBufferedReader = new BufferedReader(fr);
			String line = localBufferedReader.readLine();
			// The kernel cpufreq file reports kHz, and only cpu0 is read; an IOException yields 0.
			return Integer.valueOf(line.trim()).intValue();
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (localBufferedReader != null) {
				try {
					localBufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}

	private static int readMinCpuFreq() {
		FileReader fr = null;
		BufferedReader localBufferedReader = null;
		try {
			fr = new FileReader(
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
			localBufferedReader = new BufferedReader(fr);
			String line = localBufferedReader.readLine();
			// Same read as readMaxCpuFreq, but from cpu0's minimum frequency file; an IOException
			// yields 0.
			return Integer.valueOf(line.trim()).intValue();
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (localBufferedReader != null) {
				try {
					localBufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}

	private static String[] getHardwareInfo() {
		String[] info = { "", "" };
		// MIUI is checked before other vendor ROMs. If neither matches, both elements stay empty
		// strings, and each element is sanitized whichever source filled it.
		if (MiuiUtils.isMiui()) {
			info = MiuiUtils.getMiuiInfo();
		} else if (VendorRomUtils.isVendorRom()) {
			info = VendorRomUtils.getVendorRomInfo();
		}

		info[0] = sanitize(info[0]);
		info[1] = sanitize(info[1]);

		return info;
	}

	static {
		// Runs once at class initialization, so every read below happens on first access to
		// DeviceInfo, and later changes, such as a new font scale, are not picked up.
		osVersion = Build.VERSION.RELEASE; // refer
											// android.os.Build.VERSION.RELEASE
		sdkVersion = Build.VERSION.SDK_INT; // refer
											// android.os.Build.VERSION.SDK_INT;
		romType = detectRomType();
		fontScale = readFontScale();
		brand = Build.BRAND; // refer android.os.Build.BRAND
		model = Build.MODEL; // refer android.os.Build.MODEL
		manufacturer = Build.MANUFACTURER; // refer
											// android.os.Build.MANUFACTURER
		product = Build.PRODUCT; // refer android.os.Build.PRODUCT

		hardware = getHardwareInfo();

		cpuInfo = readCpuInfo();
		cpuCoreCount = countCpuCores();
		maxCpuFreq = readMaxCpuFreq();
		minCpuFreq = readMinCpuFreq();
		totalMemory = readTotalMemory();
	}
}
