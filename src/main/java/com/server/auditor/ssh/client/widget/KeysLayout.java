/*
 * A row of four additional-keyboard keys inflated from a layout resource, which may be chosen
 * through an XML attribute. The keys are first themed with setButtonsStyle and then labelled with
 * setKeyLabels. setKeyLabels also attaches the touch listener, so the style and the listener
 * should be set before it is called. Afterwards setButtonState and clearKeyState find keys by
 * their tag text and change the state of KeyTextView keys.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyLabelUtils;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTag;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

public class KeysLayout extends LinearLayout {
    private TextView[] keys;
    private String buttonsStyle;
    private OnTouchListener onTouchListener;

    public KeysLayout(Context context) {
        this(context, null);
    }

    public KeysLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeysLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray styleable = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.KeysLayout, 0, 0);

        int layout = 0;
        try {
            // Index 0 is the first attribute of R.styleable.KeysLayout; when it is not set, the
            // default key group layout is used.
            layout = styleable.getResourceId(0, R.layout.additional_key_group);
        } finally {
            // Recycled in finally so that the TypedArray is returned even if reading the attribute
            // throws.
            styleable.recycle();
        }

        inflate(context, layout, this);

        // The inflated layout must contain views with ids key1 to key4. A missing id leaves a null
        // slot that every loop below would hit.
        keys = new TextView[4];
        keys[0] = (TextView) findViewById(R.id.key1);
        keys[1] = (TextView) findViewById(R.id.key2);
        keys[2] = (TextView) findViewById(R.id.key3);
        keys[3] = (TextView) findViewById(R.id.key4);
    }

    public void setOnAdditionalKeysClickListener(OnTouchListener listener) {
        this.onTouchListener = listener;
    }

    public void setButtonsStyle(String buttonsStyle) {
        this.buttonsStyle = buttonsStyle;
        applyButtonsStyle();
    }

    private void applyButtonsStyle() {
        for (TextView key : keys) {
            KeyLabelUtils.applyTheme(buttonsStyle, key);
        }
    }

    public void setKeysLayoutParams(LayoutParams layoutParams) {
        for (TextView view : keys) {
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Labels only the first keyLabels.length keys. More than four labels throws
     * ArrayIndexOutOfBoundsException, and keyCodes must be at least as long as keyLabels.
     */
    public void setKeyLabels(String[] keyLabels, int[] keyCodes) {
        for (int i = 0; i < keyLabels.length; i++) {
            TextView view = keys[i];
            KeyLabelUtils.setKeyLabel(buttonsStyle, view, keyLabels[i], keyCodes[i]);
            view.setOnTouchListener(onTouchListener);
        }
    }

    public void setButtonState(String keyText, KeyTextView.KeyState sticky) {
        for (TextView key : keys) {
            // Each key is expected to carry a KeyTag as its tag; a key without one yields null and
            // fails on keyTag.text with a NullPointerException.
            KeyTag keyTag = (KeyTag) key.getTag();
            if (keyTag.text.equals(keyText)) {
                // Keys that are plain TextViews match by text but have no state to set, so they
                // are skipped.
                if (key instanceof KeyTextView) {
                    ((KeyTextView) key).setState(sticky);
                }
            }
        }
    }

    public void clearKeyState(String ch) {
        for (TextView key : keys) {
            KeyTag keyTag = (KeyTag) key.getTag();
            if (keyTag.text.equals(ch)) {
                if (key instanceof KeyTextView) {
                    ((KeyTextView) key).resetState();
                }
            }
        }
    }
}
