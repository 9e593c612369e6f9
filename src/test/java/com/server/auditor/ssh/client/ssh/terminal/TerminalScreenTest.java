/*
 * Runs the terminal screen on a local /bin/sh session and checks, through the shell's own output,
 * that typing, Enter, the window size, the volume-key actions, shake detection and the bell each
 * reach the right place. Every test opens its session through TerminalScreen, and the After method
 * closes the screen and all sessions so no test inherits another's sessions. Settings go into the
 * default shared preferences before the session is opened.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HistoryDatesDBModel;
import com.server.auditor.ssh.client.session.SessionManager;
import com.valmenex.terminal.view.TerminalView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The terminal screen on a session to the machine's shell, opened as SshConnector opens it: typing, output,
 * the terminal's size, and the volume-key, shake and bell settings (ssh/terminal/TerminalSettings).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalScreenTest {

    private TerminalScreen screen;
    private SharedPreferences preferences;

    @Before
    public void start() {
        screen = new TerminalScreen();
        // The default preferences are where the volume-key and shake settings are written.
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeSessions() {
        screen.close();
    }

    private String size(TerminalView view) {
        // Rows then columns between newlines, the form stty size prints, e.g. "\n24 80\n"; the
        // newlines keep "24 80" from matching inside "124 80".
        return "\n" + view.getRows() + " " + view.getColumns() + "\n";
    }

    @Test
    public void typedTextReachesTheShellItsOutputShowsAndSizeChangesReachIt() throws Exception {
        int id = screen.openShell("shell");
        // The page shown is bound to the very session SshConnector started.
        assertSame(TerminalScreen.session(id), screen.view().getTerminalSession());
        View connecting = screen.activity().findViewById(R.id.emptyTerminalView);
        // The connecting placeholder is hidden once the session is attached.
        assertEquals(View.GONE, connecting.getVisibility());

        screen.tap();
        // The shell computes 6*7, so 42 on a line of its own shows that both the text and Enter
        // reached it.
        screen.type("echo $((6*7))");
        screen.await("\n42\n");
        screen.type("stty size");
        // The size is read from the view before waiting, so the shell must report the grid the
        // view laid out.
        String before = size(screen.view());
        screen.await(before);

        // Turning the device recreates the screen on the same session; the shell learns the new size
        screen.rotate();
        assertSame(TerminalScreen.session(id), screen.view().getTerminalSession());
        String after = size(screen.view());
        // Landscape must give a different grid than portrait, or the check below would prove
        // nothing.
        assertNotEquals(before, after);
        screen.tap();
        screen.type("stty size");
        screen.await(after);
    }

    @Test
    public void volumeKeysGrowTheFontAndCloseTheSession() throws Exception {
        preferences.edit().putString("volumeUp", "Increase font size").putString("volumeDown", "Close").apply();
        int id = screen.openShell("shell");
        TerminalView view = screen.view();
        int columns = view.getColumns();
        // Six presses widen each character cell, so fewer columns fit on the same width.
        for (int i = 0; i < 6; i++) {
            screen.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        }
        assertTrue(view.getColumns() < columns);
        // The toast text gives columns first, then rows, as passed to the format.
        assertEquals(screen.activity().getString(R.string.terminal_size_format, view.getColumns(), view.getRows()),
                ShadowToast.getTextOfLatestToast());
        screen.tap();
        screen.type("stty size");
        // The shell learns the new grid too: stty size prints the view's rows and columns.
        screen.await(size(view));
        // The font size is taken from the session before it closes, to compare with what history
        // keeps.
        int fontSize = TerminalScreen.session(id).getFontSize();

        screen.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // The key removes the session at once, not after the shell exits.
        assertFalse(SessionManager.getInstance().getSessionIds().contains(id));
        assertTrue(screen.activity().isFinishing());
        // The screen goes; the new font size is kept for the next connection to this host
        screen.controller.pause().stop().destroy();
        // The history-dates row is looked up with the session id as its local id; its history id
        // leads to the row that holds the font size.
        HistoryDatesDBModel dates = AdapterRegistry.getInstance().getHistoryDatesDBAdapter().getItemByLocalId(id);
        assertEquals(fontSize, (int) AdapterRegistry.getInstance().getHistoryDBAdapter()
                .getItemByLocalId(dates.getHistoryId()).getFontSize());
    }

    @Test
    public void aStrongShakeRunsTheShakeActionAWeakOneDoesNot() throws Exception {
        // The shake action writes "$" into the session.
        preferences.edit().putString("shake_action", "$").apply();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(
                android.content.Context.SENSOR_SERVICE);
        // The accelerometer is added to the sensor manager before openShell, so it exists when the
        // screen starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        screen.openShell("shell");
        screen.tap();
        // A one-character prompt ":" makes the shake's output easy to spot, as ":$" right after
        // it.
        screen.type("PS1=:");
        screen.await("\n:");
        // Readings of 0, 1 and 3000 on the x axis: the step from 0 to 1 is weak and the jump to
        // 3000 strong, so exactly one "$" is expected.
        for (float x : new float[]{0, 1, 3000}) {
            // Readings closer than 100 ms apart are skipped
            Thread.sleep(120);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{x, 0, 0}).build());
        }
        screen.await("\n:$");
        // A second "$" would mean the weak reading also counted.
        assertFalse(TerminalScreen.text(screen.view().getTerminalSession()).contains("$$"));
    }

    @Test
    public void theBellVibratesAndBeeps() throws Exception {
        screen.openShell("shell");
        screen.tap();
        // The Java string escapes the backslash, so the shell gets printf '\a' and prints the bell
        // character.
        screen.type("printf '\\a'");
        // The bell reaches the app only after the shell's output is read, so the test polls until
        // a tone is recorded.
        TerminalScreen.await("the bell", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowToneGenerator.getPlayedTones().isEmpty();
            }
        });
        // Only the first tone is checked: a beep lasting 150 ms.
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(Duration.ofMillis(150), ShadowToneGenerator.getPlayedTones().get(0).duration());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(
                android.content.Context.VIBRATOR_SERVICE);
        // The vibration lasts 100 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }
}
