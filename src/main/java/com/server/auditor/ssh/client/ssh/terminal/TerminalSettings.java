/*
 * Reads the terminal's preferences once, in the constructor, and exposes them through getters; the
 * values are a snapshot, so a preference changed later is seen only by a new instance.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.SharedPreferences;

import com.valmenex.terminal.KeyBinding;

public class TerminalSettings {
    private KeyBinding volumeUpAction;
    private KeyBinding volumeDownAction;
    private KeyBinding shakeAction;
    /**
     * Shake strength needed to fire the shake action, derived from the shake sensitivity
     * preference in the constructor.
     */
    private int shakeThreshold;
    private boolean preventSleeping;
    private boolean popupShowing;
    /**
     * These false initializers are always overwritten, because the constructor reads all three
     * bell flags with a default of true.
     */
    private boolean bellEnabled = false;
    private boolean bellVibration = false;
    private boolean bellSound = false;
    private String tabsSetting;
    private String styleSetting;


    public TerminalSettings(SharedPreferences sharedPreferences) {
        // Each key binding is built from a stored string that falls back to "Disabled" when the
        // key is absent.
        volumeUpAction = new KeyBinding(sharedPreferences.getString("volumeUp", "Disabled"));
        volumeDownAction = new KeyBinding(sharedPreferences.getString("volumeDown", "Disabled"));
        shakeAction = new KeyBinding(sharedPreferences.getString("shake_action", "Disabled"));

        int sensitivity = sharedPreferences.getInt("shake_sensitivity", 50);

        // a higher sensitivity gives a lower shake threshold
        if (sensitivity < 10) {
            shakeThreshold = 160;
        } else {
            // Multiplying before dividing keeps integer precision: 51 * 1600 = 81600, which
            // divides evenly to 816.
            shakeThreshold = (101 - sensitivity) * 1600 / 100;
        }

        preventSleeping = sharedPreferences.getBoolean("preventSleeping", false);

        popupShowing = sharedPreferences.getBoolean("additional_popup_showing_settings", true);
        bellEnabled = sharedPreferences.getBoolean("bell_settings", true);
        bellVibration = sharedPreferences.getBoolean("bell_vibration", true);
        bellSound = sharedPreferences.getBoolean("bell_sound", true);
        tabsSetting = sharedPreferences.getString
                ("terminal_tabs_settings", "show_always");
        styleSetting = sharedPreferences.getString
                ("terminal_style_setting", "Material Light");
    }

    public KeyBinding getVolumeUpAction() {
        return volumeUpAction;
    }

    public KeyBinding getVolumeDownAction() {
        return volumeDownAction;
    }

    public KeyBinding getShakeAction() {
        return shakeAction;
    }

    public int getShakeThreshold() {
        return shakeThreshold;
    }

    public boolean isPreventSleeping() {
        return preventSleeping;
    }

    public boolean isPopupShowing() {
        return popupShowing;
    }

    public boolean isBellEnabled() {
        return bellEnabled;
    }

    public boolean isBellVibration() {
        return bellVibration;
    }

    public boolean isBellSound() {
        return bellSound;
    }

    public String getTabsSetting() {
        return tabsSetting;
    }

    public String getStyleSetting() {
        return styleSetting;
    }
}
