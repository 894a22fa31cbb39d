/*
 * The patch library's one logger, under both spellings its files use: debug/info/warn/error with
 * stackTraceOf, and logDebug/logInfo/logToFile with getStackTraceString. Debug lines and the log
 * file are written only while debugEnabled is set; the file goes to the process's temp folder
 * (the app's cache folder on Android).
 */
package com.tencent.yybsdk.apkpatch.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class DebugFlags {
    public static boolean debugEnabled = false;

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        info(tag, msg);
    }

    /**
     * Appends a dated line to fileName in the temp folder; a failed write is only printed.
     */
    public static synchronized void logToFile(String tag, String fileName, String msg) {
        if (!debugEnabled) {
            return;
        }
        try (FileWriter out = new FileWriter(new File(System.getProperty("java.io.tmpdir"), fileName), true)) {
            out.write(new Date() + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String stackTraceOf(Throwable t) {
        StringWriter text = new StringWriter();
        t.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    public static String getStackTraceString(Throwable t) {
        return stackTraceOf(t);
    }
}
