/*
 * Base activity that links each screen's lifecycle to app-wide background handling. onStop checks
 * whether the whole app has left the foreground or the screen is off; if so it posts a background
 * timeout on the event bus, tells PinCodeService, and sets "is_app_goes_from_bg". The next onStart
 * cancels that timer, tells PinCodeService the app is back, and runs a full sync if the flag is
 * set. The shared SessionStorage singleton is restored in onCreate and saved in
 * onSaveInstanceState. Subclasses also get a network check, back-stack-aware back handling, Ctrl
 * shortcuts and a standard toolbar container layout.
 */
package com.server.auditor.ssh.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.fragments.base.LayoutUtils;
import com.server.auditor.ssh.client.pincode.PinCodeService;
import com.server.auditor.ssh.client.session.events.BackgroundTimeoutEvent;
import com.server.auditor.ssh.client.session.events.StopBackgroundTimerEvent;
import com.server.auditor.ssh.client.util.ActivityColorizer;
import com.server.auditor.ssh.client.util.EventBusHolder;
import com.server.auditor.ssh.client.util.logging.AppLogger;

import java.util.List;

public abstract class SshBaseFragmentActivity extends AppCompatActivity {

    protected SharedPreferences preferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.d(getClass().getName(), "onCreate()");
        SessionStorage.getInstance().restoreFromBundle(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is reset on every creation, so a fresh activity does not trigger the full sync
        // in onStart; only an onStop that sees the app leave the foreground sets it again.
        preferences.edit().putBoolean("is_app_goes_from_bg", false).apply();
        ActivityColorizer.applyTheme(this, ActivityColorizer.ThemeMode.Default);
    }


    @Override
    protected void onStart() {
        super.onStart();
        AppLogger.d(getClass().getName(), "onStart()");
        // This is posted on every start, so any timeout scheduled by an earlier onStop is
        // cancelled before the screen is used.
        postSyncEvent();
        Intent serviceIntent = new Intent(this, PinCodeService.class);
        serviceIntent.setAction("back_service_action_goes_from_background");
        startService(serviceIntent);
        // The flag is cleared right after the sync, so a later onStart from moving between this
        // app's activities does not start another full sync.
        if (preferences.getBoolean("is_app_goes_from_bg", false)) {
            AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
            preferences.edit().putBoolean("is_app_goes_from_bg", false).apply();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.d(getClass().getName(), "onStop()");
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        boolean isScreenOn = powerManager.isScreenOn();
        // onStop also runs when the user moves to another activity of this app; the foreground
        // check and the screen state keep such in-app switches from counting as going to the
        // background.
        if (isAppInBackground(this) || !isScreenOn) {
            postAutoCloseEvent();

            Intent serviceIntent = new Intent(this, PinCodeService.class);
            serviceIntent.setAction("back_service_action_goes_to_background");
            startService(serviceIntent);
            preferences.edit().putBoolean("is_app_goes_from_bg", true).apply();
            sendBroadcast(new Intent("action_send_connections"));

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.d(getClass().getName(), "onDestoy()");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // The app counts as backgrounded unless its own process is currently in the foreground.
    public static boolean isAppInBackground(Activity activity) {

        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();

        // When getRunningAppProcesses returns null, the app is treated as being in the background.
        if (runningAppProcesses != null) {

            final String packageName = activity.getPackageName();

            for (ActivityManager.RunningAppProcessInfo appProc : runningAppProcesses) {
                // The process name is matched to the package name, so only the process named after
                // the package can count as foreground.
                if (appProc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProc.processName.equals(packageName)) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }



    /**
     * The stored seconds become milliseconds, e.g. "30" gives 30000 and the default "-1" gives
     * -1000; a string that is not an integer makes Integer.parseInt throw NumberFormatException.
     */
    public void postAutoCloseEvent() {
        // The "timeClosing" preference holds seconds.
        long timeClose = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("timeClosing", "-1")) * 1000L;
        EventBusHolder.getEventBus().post(new BackgroundTimeoutEvent(timeClose));
    }

    public void postSyncEvent() {
        EventBusHolder.getEventBus().post(new StopBackgroundTimerEvent());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreFromBundle in onCreate so the session storage survives the activity
        // being recreated.
        SessionStorage.getInstance().saveToBundle(outState);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network and a network that exists but is not connected both report
        // offline.
        boolean isOnline = (activeNetworkInfo != null && activeNetworkInfo.isConnected());

        return isOnline;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Fragments are popped one at a time; the activity finishes only once the back stack is
        // empty.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Ctrl shortcuts are routed only while SessionStorage reports sync enabled, and only on
        // key-down; if onKeyShortcut returns false, the event falls through to normal dispatch.
        if (event.isCtrlPressed() && SessionStorage.getInstance().isSyncEnabled()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return onKeyShortcut(event.getKeyCode()) || super.dispatchKeyEvent(event);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Hook for subclasses; returning true consumes the Ctrl key-down event.
     */
    protected boolean onKeyShortcut(int keyCode) {
        return false;
    }

    protected void applyFragmentStyle(View contentView, ViewGroup contentFrame) {
        LayoutUtils.applyLayoutWidth(contentView, contentFrame);
    }

    /**
     * rootContentView is looked up after the given layout is inflated into content_frame, so it
     * may come from that layout.
     */
    protected void inflateContentLayout(int layoutId) {
        setContentView(R.layout.toolbar_scroll_activity_container);
        ViewGroup vContentFrame = (ViewGroup) findViewById(R.id.content_frame);
        View.inflate(this, layoutId, vContentFrame);
        applyFragmentStyle(findViewById(R.id.rootContentView), vContentFrame);
    }
}
