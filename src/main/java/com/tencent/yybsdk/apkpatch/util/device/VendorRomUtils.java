/*
 * Detects the vendor ROMs other than MIUI by the version property each sets, and reports the
 * pair of ROM name and version, "0" when the version cannot be read.
 */
package com.tencent.yybsdk.apkpatch.util.device;

public class VendorRomUtils {
	private static final String[][] ROMS = {
			{ "EMUI", "ro.build.version.emui" },
			{ "Flyme", "ro.flyme.version.id" },
			{ "ColorOS", "ro.build.version.opporom" },
			{ "FuntouchOS", "ro.vivo.os.version" } };

	public static boolean isVendorRom() {
		return !"0".equals(getVendorRomInfo()[1]);
	}

	public static String[] getVendorRomInfo() {
		try {
			SystemProperties prop = SystemProperties.getInstance();
			for (String[] rom : ROMS) {
				String version = prop.get(rom[1], null);
				if (version != null) {
					return new String[] { rom[0], version };
				}
			}
		} catch (Exception e) {
		}
		return new String[] { "", "0" };
	}
}
