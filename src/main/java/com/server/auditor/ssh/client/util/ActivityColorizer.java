/*
 * Sets the action bar and system bar colors of an activity for one of four UI modes and remembers
 * one step of mode history so a temporary mode can be undone. The two static mode fields are
 * shared by every activity that calls in, so the history belongs to the process rather than to a
 * single screen. applyTheme updates that history and then hands a pair of color resources to
 * applyColors, which paints the support action bar when there is one and, on Lollipop and later,
 * the status and navigation bars.
 */
package com.server.auditor.ssh.client.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;

public final class ActivityColorizer {

    /**
     * Static, so a Search mode entered in one activity is still the current mode when another
     * activity calls restorePreviousTheme.
     */
    private static ThemeMode currentTheme = ThemeMode.Default;
    private static ThemeMode previousTheme = ThemeMode.Default;

    public enum ThemeMode {
        Default,
        Search,
        Selection,
        Terminal,
    }

    /**
     * Default clears the history, and every other mode pushes the current mode into previousTheme
     * first. For example, Default then Search then Selection leaves previous = Search and current
     * = Selection.
     */
    public static void applyTheme(@NonNull Activity activity, ThemeMode themeMode) {
        switch (themeMode) {
            case Default:
                previousTheme = ThemeMode.Default;
                currentTheme = ThemeMode.Default;
                applyColors(activity, R.color.primary, R.color.primary_dark);
                break;
            case Search:
                previousTheme = currentTheme;
                currentTheme = ThemeMode.Search;
                applyColors(activity, R.color.white, R.color.search_status_bar_color);
                break;
            case Terminal:
                previousTheme = currentTheme;
                currentTheme = ThemeMode.Terminal;
                applyColors(activity, R.color.primary, android.R.color.black);
                break;
            case Selection:
                previousTheme = currentTheme;
                currentTheme = ThemeMode.Selection;
                applyColors(activity, R.color.accent, R.color.accent_dark);
                break;
        }
    }

    /**
     * From current = Selection and previous = Search, applyTheme(Search) sets previous = Selection
     * and current = Search, and the next line then resets previous to Default. A second restore
     * therefore falls back to Default rather than swapping back and forth.
     */
    public static void restorePreviousTheme(@NonNull Activity activity) {
        applyTheme(activity, previousTheme);
        previousTheme = ThemeMode.Default;
    }

    private static void applyColors(Activity activity, int toolbarRes, int statusBarRes) {
        if (activity == null) {
            return;
        }
        Resources resources = activity.getResources();
        // Only SshBaseFragmentActivity screens get an action bar color, and the cast assumes such
        // activities are AppCompatActivity instances.
        if (activity instanceof SshBaseFragmentActivity)  {
            setColorToActionBar((AppCompatActivity) activity,
                    new ColorDrawable(resources.getColor(toolbarRes)));
        }
        // Window bar colors exist only from Lollipop on, and the flag must be set for the window
        // to draw them. The same color goes to both the status bar and the navigation bar.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(resources.getColor(statusBarRes));
            activity.getWindow().setNavigationBarColor(resources.getColor(statusBarRes));
        }
    }

    private static void setColorToActionBar(AppCompatActivity activity, ColorDrawable primary) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setBackgroundDrawable(primary);
    }

}
