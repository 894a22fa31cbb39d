package com.tencent.tmselfupdatesdk.util;

/**
 * The hot patch's reports: an event, whether it went well, and its data, sent through the
 * assistant library's StatReporter.
 */
public class StatReporter {

	public static void report(String event, boolean success, String... userData) {
		com.tencent.tmassistantbase.stat.report.StatReporter.getInstance().reportResult(event, success, userData);
	}
}
