/*
 * Lazily builds one day-stamp formatter per thread on its first get.
 */
package com.tencent.tmselfupdatesdk.patch;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 每个线程一个按天格式化的 SimpleDateFormat（SimpleDateFormat 不是线程安全的）
 */
class DateFormatThreadLocal extends ThreadLocal {
	@Override
	protected Object initialValue() {
		// Locale.US keeps the digits ASCII under any device locale.
		return new SimpleDateFormat("yyyyMMdd", Locale.US);
	}
}
