/*
 * Keeps one static reporter holding an ExceptionCallback. getInstance stores a reporter built from
 * the caller's callback. getDefaultInstance returns the stored reporter or, if there is none, a
 * fresh one whose callback prints stack traces and writes actions to the Android log at error
 * level.
 */
package com.valmenex.terminal.logging;

import android.util.Log;

public class ExceptionReporter {

    private static ExceptionReporter instance;
    private static boolean isDefault = false;
    private ExceptionCallback callback;

    private ExceptionReporter(ExceptionCallback callback) {
        this.callback = callback;
        isDefault = false;
    }

    private ExceptionReporter() {
        callback = new ExceptionCallback() {
            @Override
            public void logException(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void logExceptionWithLabel(Throwable e, String label) {
                e.printStackTrace();
            }

            @Override
            public void logAction(String action, String label) {
                Log.e("Exception", String.format("Action = %s; Label = %s;", action, label));
            }
        };
        isDefault = true;
    }

    public static ExceptionReporter getInstance(ExceptionCallback callback) {
        // Once a caller-supplied reporter is stored, later calls return it and ignore their
        // argument.
        if (instance == null || isDefault) {
            instance = new ExceptionReporter(callback);
        }
        return instance;
    }

    public static ExceptionReporter getDefaultInstance() {
        // This default reporter is not stored, so each call made before getInstance builds a new
        // one.
        return (instance != null) ? instance : new ExceptionReporter();
    }

    public ExceptionCallback getCallback() {
        return callback;
    }

}
