/*
 * Stand-in for haibison's android-lockpattern settings (com.haibison.android.lockpattern.util.
 * Settings), which no registry serves: whether a created pattern is also kept by the library.
 */
package com.haibison.android.lockpattern.util;

import android.content.Context;

public class Settings {

    static final String PREFS = "com.haibison.android.lockpattern";

    public static class Security {

        static final String KEY_AUTO_SAVE = "auto_save_pattern";
        public static final String KEY_PATTERN = "pattern";

        public static void setAutoSavePattern(Context context, boolean autoSave) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_AUTO_SAVE, autoSave).apply();
        }

        public static boolean isAutoSavePattern(Context context) {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_SAVE, false);
        }

        public static void setPattern(Context context, char[] pattern) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_PATTERN, new String(pattern)).apply();
        }

        public static char[] getPattern(Context context) {
            String pattern = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PATTERN, null);
            return pattern == null ? null : pattern.toCharArray();
        }
    }
}
