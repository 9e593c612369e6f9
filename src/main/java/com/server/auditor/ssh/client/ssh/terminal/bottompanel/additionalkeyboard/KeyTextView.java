/*
 * Adds a three-valued state to a TextView and mirrors it into the view's selected and activated
 * flags, so state-list drawables can draw each case.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A key of the additional keyboard. Modifier keys show their state: pressed for the next key only,
 * or locked until pressed again.
 */
public class KeyTextView extends TextView {

    public enum KeyState {
        Default,
        Pressed,
        Locked
    }

    private KeyState state = KeyState.Default;

    public KeyTextView(Context context) {
        super(context);
    }

    public KeyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KeyState getState() {
        return state;
    }

    public void setState(KeyState state) {
        this.state = state;
        // Pressed sets only selected, Locked sets selected and activated, and Default clears both.
        setSelected(state != KeyState.Default);
        setActivated(state == KeyState.Locked);
    }

    public void resetState() {
        // The state field and both drawable flags return to their starting values together.
        setState(KeyState.Default);
    }
}
