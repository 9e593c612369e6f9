/*
 * Acts as a started service that handles one intent per start and then stops. The
 * going-to-background action stores SystemClock.elapsedRealtime in default preferences. The
 * coming-back action reads and removes that stamp, and it opens the PIN or pattern check when the
 * time away reaches the configured timeout. Both actions must arrive in that order for a lock to
 * happen.
 */
package com.server.auditor.ssh.client.pincode;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.server.auditor.ssh.client.R;

/**
 * Keeps the app locked: notes when the app goes to the background and, when it comes back after
 * the lock time chosen in the security settings, shows the PIN or lock pattern screen.
 */
public class PinCodeService extends Service {

    /**
     * Package-private so other code in the package can use the same preference key.
     */
    static final String BACKGROUND_TIME_KEY = "pin_code_background_time";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A null intent is treated like an unknown action: nothing is recorded and the service
        // just stops.
        String action = intent != null ? intent.getAction() : null;
        if ("back_service_action_goes_to_background".equals(action)) {
            // elapsedRealtime keeps counting during deep sleep and ignores wall-clock changes, so
            // changing the device time cannot skip the lock.
            preferences.edit().putLong(BACKGROUND_TIME_KEY, SystemClock.elapsedRealtime()).apply();
        } else if ("back_service_action_goes_from_background".equals(action)) {
            long backgroundTime = preferences.getLong(BACKGROUND_TIME_KEY, -1);
            // Removing the stamp makes a second return without a new background event a no-op
            // instead of locking again.
            preferences.edit().remove(BACKGROUND_TIME_KEY).apply();
            // -1 means no stamp was recorded, so there is nothing to measure against.
            if (backgroundTime != -1 && isLockDue(this, SystemClock.elapsedRealtime() - backgroundTime)) {
                showLockScreen(this, preferences);
            }
        }
        // Stopping with this startId leaves the service running if a newer start is still pending.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * The lock timer holds a position into R.array.time_pin_code, whose seconds are in
     * R.array.time_pin_code_seconds; a negative number of seconds means never.
     */
    static boolean isLockDue(Context context, long elapsedMillis) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int[] seconds = context.getResources().getIntArray(R.array.time_pin_code_seconds);
        // When the setting was never saved, position 5 is used.
        int position = preferences.getInt(context.getString(R.string.settings_key_pin_code_timer), 5);
        // The position is clamped into the array. With 6 entries, position 9 reads index 5 and
        // position -2 reads index 0.
        int timeout = seconds[Math.max(0, Math.min(position, seconds.length - 1))];
        // With a 60-second timeout, 59999 ms returns false and 60000 ms returns true. The long
        // multiply keeps large second values from overflowing int.
        return timeout >= 0 && elapsedMillis >= timeout * 1000L;
    }

    private static void showLockScreen(Context context, SharedPreferences preferences) {
        Intent intent = null;
        // The option checked in the security settings is the lock in use: the code of the other one
        // can still be stored until the settings screen is built again.
        if (preferences.getBoolean(context.getString(R.string.settings_key_pin_code), false)
                && !TextUtils.isEmpty(preferences.getString("pin_screen_intent_code", ""))) {
            // The PIN check wins when both locks are enabled; each lock needs its stored code to
            // be non-empty to be used.
            intent = new Intent(context, PinScreenActivity.class);
            intent.setAction(PinScreenActivity.ACTION_CHECK_CODE);
        } else if (preferences.getBoolean(context.getString(R.string.settings_key_lockpattern), false)
                && !TextUtils.isEmpty(preferences.getString("pin_screen_lock_code", ""))) {
            intent = new Intent(context, PinScreenActivity.class);
            intent.setAction(PinScreenActivity.ACTION_CHECK_LOCK_PATTERN);
        }
        if (intent != null) {
            // A service context has no task, so NEW_TASK is required; SINGLE_TOP reuses the lock
            // screen if it is already on top instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }
}
