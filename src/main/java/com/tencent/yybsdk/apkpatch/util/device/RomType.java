/*
 * The ROM family DeviceInfo reports; detection names none yet.
 */
package com.tencent.yybsdk.apkpatch.util.device;

public enum RomType {
	UNKNOWN
}
