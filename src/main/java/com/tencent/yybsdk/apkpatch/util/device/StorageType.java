/*
 * Where a path lies: the phone's internal data, the external card, or neither.
 */
package com.tencent.yybsdk.apkpatch.util.device;

public enum StorageType {
	PHONE, SDCARD, UNKNOWN
}
