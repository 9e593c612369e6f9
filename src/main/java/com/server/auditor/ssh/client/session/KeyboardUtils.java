/*
 * Toggles the soft keyboard for a session view based on two stored booleans: the last keyboard
 * state and the flag under "key_is_gesture_mode_promoded".
 */
package com.server.auditor.ssh.client.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class KeyboardUtils {

    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void updateKeyboardState(Context context, View v, boolean isConnected, boolean isTerminal) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        boolean lastKeyboardState = preferences.getBoolean("is_last_keyboard_state", true);
        boolean isGestureModeEduDialogWasShown = preferences.getBoolean("key_is_gesture_mode_promoded", false);

        // toggleSoftInput(0, 0) flips visibility. With a view, it flips unless the flag is set,
        // the session is disconnected and it is a terminal; in that case it flips only when the
        // last state is false. Without a view, it shows the keyboard only if the flag is set and
        // the last state is true.
        if (v != null && (!isGestureModeEduDialogWasShown || isConnected || !isTerminal)) {
            imm.toggleSoftInput(0, 0);
        } else if (isGestureModeEduDialogWasShown) {
            if (v == null && lastKeyboardState) {
                showKeyboard(context);
            } else if (v != null && !lastKeyboardState) {
                imm.toggleSoftInput(0, 0);
            }
        }
    }

}
