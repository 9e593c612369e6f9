/*
 * Thin static front for android.util.Log. Several method names are synonyms that share a level, so
 * any of them can be used with the same result.
 */
package com.server.auditor.ssh.client.util.logging;

import android.util.Log;

/**
 * The app's log: every call takes a tag and a message and goes to android.util.Log at its level.
 */
public final class AppLogger {

    /**
     * Private so the class is used only through its static methods.
     */
    private AppLogger() {
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    /**
     * d, debug and log all write at the debug level; they differ only in name.
     */
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * warn and warning both write at the warn level.
     */
    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * e, error and logError all write at the error level; none of them takes a Throwable.
     */
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
