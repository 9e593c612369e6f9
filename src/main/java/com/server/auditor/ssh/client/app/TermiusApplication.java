/*
 * Keeps the running application object in a static field for code that needs a context without one
 * at hand, and tells whether this app's process is in the foreground. On start-up it gives the
 * terminal library's exception reporter a callback that writes every report to AppLogger at error
 * level.
 */
package com.server.auditor.ssh.client.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.server.auditor.ssh.client.util.logging.AppLogger;
import com.valmenex.terminal.logging.ExceptionCallback;
import com.valmenex.terminal.logging.ExceptionReporter;

import java.util.List;

/**
 * The application: keeps the process-wide context and registers the terminal library's exception sink.
 */
public class TermiusApplication extends Application {

    /**
     * Set in onCreate; before the platform has created the application, every static getter
     * returns null.
     */
    private static TermiusApplication instance;

    public static TermiusApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Context getTermiusAppContext() {
        return instance;
    }

    public static boolean isAppForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses may return null, which is treated as not in the foreground.
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The process must be foreground and named exactly as the package; a process whose
            // name adds a suffix, such as one after a colon, does not match.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Stack traces are turned into text and tagged with the given label or with "Exception";
        // actions are logged at error level as well.
        ExceptionReporter.getInstance(new ExceptionCallback() {
            @Override
            public void logException(Throwable e) {
                AppLogger.error("Exception", android.util.Log.getStackTraceString(e));
            }

            @Override
            public void logExceptionWithLabel(Throwable e, String label) {
                AppLogger.error(label, android.util.Log.getStackTraceString(e));
            }

            @Override
            public void logAction(String action, String label) {
                AppLogger.error("Exception", String.format("Action = %s; Label = %s;", action, label));
            }
        });
    }
}
