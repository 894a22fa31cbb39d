/*
 * Stand-in for the assistant library's statistics reporter (outside code). It sends nothing: it
 * logs each report and keeps it in reports as "key|success|data,..." (or the event name), so a run
 * can see what was reported.
 */
package com.tencent.tmassistantbase.stat.report;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatReporter {
    private static final StatReporter instance = new StatReporter();
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public static StatReporter getInstance() {
        return instance;
    }

    public void reportEvent(String event) {
        keep(event);
    }

    public void reportResult(String key, boolean success, String[] data) {
        keep(key + "|" + success + "|" + String.join(",", data));
    }

    private void keep(String report) {
        Log.i("StatReporter", report);
        reports.add(report);
    }
}
