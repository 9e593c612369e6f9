/*
 * Drives the security settings of the main screen to set a PIN, then a lock pattern. The lock
 * timeout comes from the settings slider, and app backgrounding is simulated by starting
 * PinCodeService with the go-to-background and come-from-background actions around a clock
 * advance. Whatever activity PinCodeService starts on return is then built and fed input to check
 * that a wrong code, Back or a cancelled pattern keep it open. Results of the activities the
 * settings start are handed back through the main activity's shadow, in the order the settings
 * start them.
 */
package com.server.auditor.ssh.client.pincode;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.mnm.seekbarpreference.SeekBarPreference;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.settings.SettingsFragment;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In the security settings a PIN is set on PinScreenActivity and the lock timer on its slider; PinCodeService
 * then shows the lock screen only when the app comes back after that time, and a wrong code or Back leaves it locked.
 * A lock pattern chosen afterwards (LockPatternActivity) replaces the PIN on the lock screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityLockTest {

    /**
     * Set by the test and used by the find and change helpers, so the settings screen must be
     * opened first.
     */
    private MainScreen screen;
    private SettingsFragment settings;

    @Test
    public void pinThenPatternLockTheAppAfterTheTimer() throws Exception {
        screen = MainScreen.start();
        // The pattern lock is offered to account holders only
        SessionStorage.getInstance().setApiKey(new ApiKey("user@example.com", "api key", "", ""));
        screen.openFromDrawer(R.string.preferences);
        // The content after picking the preferences entry is the settings fragment itself.
        settings = (SettingsFragment) screen.content();

        // The change listener is called with true as if the PIN switch were turned on, which
        // starts the PIN screen for a result.
        change(R.string.settings_key_pin_code, true);
        ShadowActivity.IntentForResult setPin = shadowOf(screen.activity).getNextStartedActivityForResult();
        // A start from a support fragment puts the fragment's index in the upper 16 bits, so the
        // low 16 bits hold the request code 1003.
        assertEquals(1003, setPin.requestCode & 0xffff);
        PinScreenActivity pinScreen = Robolectric.buildActivity(PinScreenActivity.class, setPin.intent).setup().get();
        // The same code is entered twice, once to set it and once to confirm it, before the screen
        // reports RESULT_OK.
        enter(pinScreen, "2468");
        enter(pinScreen, "2468");
        assertEquals(Activity.RESULT_OK, shadowOf(pinScreen).getResultCode());
        // The main activity receives the result as if the PIN screen had returned.
        shadowOf(screen.activity).receiveResult(setPin.intent, Activity.RESULT_OK, null);

        SeekBarPreference timer = (SeekBarPreference) find(R.string.settings_key_pin_code_timer);
        // Slider progress 1 corresponds to a 5-second timer, as its summary shows.
        timer.onProgressChanged(null, 1, true);
        assertTrue(timer.getSummary().toString().contains("5 seconds"));

        // Back within the 5 seconds: unlocked; later: the PIN screen, left only with the right code
        assertNull(comeBackAfter(3));
        // After 6 seconds the started intent is the lock screen, which is built from that intent.
        PinScreenActivity lock = Robolectric.buildActivity(PinScreenActivity.class, comeBackAfter(6)).setup().get();
        enter(lock, "1111");
        // A wrong code keeps the screen open and shows the wrong-PIN prompt.
        assertEquals(lock.getString(R.string.pin_wrong), ((TextView) lock.findViewById(R.id.pin_prompt)).getText().toString());
        lock.onBackPressed();
        // Back does not finish the lock screen.
        assertFalse(lock.isFinishing());
        enter(lock, "2468");
        assertTrue(lock.isFinishing());

        // A lock pattern instead of the PIN
        change(R.string.settings_key_lockpattern, true);
        ShadowActivity.IntentForResult createPattern = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, createPattern.intent.getAction());
        // The stored pattern "1235" comes back from LockPatternActivity as a char array extra.
        shadowOf(screen.activity).receiveResult(createPattern.intent, Activity.RESULT_OK, new Intent().putExtra(LockPatternActivity.EXTRA_PATTERN, "1235".toCharArray()));
        Intent check = comeBackAfter(6);
        assertEquals(PinScreenActivity.ACTION_CHECK_LOCK_PATTERN, check.getAction());
        PinScreenActivity patternLock = Robolectric.buildActivity(PinScreenActivity.class, check).setup().get();
        // The lock screen asks LockPatternActivity to compare, passing the stored pattern as the
        // expected one.
        Intent compare = shadowOf(patternLock).getNextStartedActivityForResult().intent;
        assertArrayEquals("1235".toCharArray(), compare.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN));
        shadowOf(patternLock).receiveResult(compare, Activity.RESULT_CANCELED, null);
        // A cancelled comparison leaves the lock screen open.
        assertFalse(patternLock.isFinishing());

        // "Never" keeps the app open, however long it was away
        timer.onProgressChanged(null, 21, true);
        // Even 86400 seconds, one day, away starts no lock screen.
        assertNull(comeBackAfter(86400));
    }

    /** The app goes to the background and comes back after the given time; returns the screen started then, if any. */
    private Intent comeBackAfter(int seconds) {
        Application app = RuntimeEnvironment.getApplication();
        // Drains activities queued from earlier steps, so the value returned is only what this
        // return starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
        // Each direction uses a new service instance, with start ids 1 and 2. Only the clock
        // advance between them separates the two events.
        Robolectric.buildService(PinCodeService.class, new Intent("back_service_action_goes_to_background"))
                .create().startCommand(0, 1);
        // Advances the main looper's clock by the given seconds and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Robolectric.buildService(PinCodeService.class, new Intent("back_service_action_goes_from_background"))
                .create().startCommand(0, 2);
        return shadowOf(app).getNextStartedActivity();
    }

    private static void enter(PinScreenActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.pin_input)).setText(code);
        screen.findViewById(R.id.pin_ok).performClick();
    }

    private Preference find(int keyRes) {
        return settings.findPreference(screen.activity.getString(keyRes));
    }

    private void change(int keyRes, Object value) {
        Preference preference = find(keyRes);
        // Calls the change listener directly with value, as a user's toggle would, without going
        // through the preference's own view.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }
}
