/*
 * Wraps android.util.Log under a single tag, with every call controlled by a static switch. Output
 * only appears after setEnabled(true).
 */
package com.welvitor.atombrowser.util;

import android.util.Log;

public class Logger {
    private static String TAG = "AppLog";
    /**
     * False by default, so nothing is logged until setEnabled(true) is called.
     */
    private static boolean enabled;

    private static String joinWithSpace(String message, String logline) {
        return message + " " + logline;
    }

    /**
     * Discards the exception whether logging is on or off.
     */
    public static void swallow(Exception e) {
    }

    public static void debug(String log) {
        if (enabled) Log.d(TAG, log);
    }

    public static void error(String log) {
        if (enabled) Log.e(TAG, log);
    }

    public static void setEnabled(boolean b) {
        Logger.enabled = b;
    }

    public static void info(String message) {
        if (enabled) Log.i(TAG, message);
    }

    public static void infoWithDetail(String message, String logline) {
        // For message "load" and logline "done", logs "load done".
        if (enabled) Log.i(TAG, joinWithSpace(message, logline));
    }

    public static void warn(Exception e) {
        if (enabled) Log.w(TAG, e);
    }

    public static void warnThrowable(Throwable ex) {
        if (enabled) Log.w(TAG, ex);
    }
}
