/*
 * A RelativeLayout that implements Checkable: it keeps a checked flag, exposes it to drawable
 * state selectors as state_checked, and reports changes to one optional listener. Changing the
 * flag through setChecked or toggle calls refreshDrawableState, which makes the framework call
 * onCreateDrawableState again so the background can follow the flag.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    public interface OnCheckedListener {
        void onCheckedChanged(CheckableRelativeLayout checkableButton, boolean isChecked);
    }

    private boolean checked = false;
    private OnCheckedListener listener;

    public CheckableRelativeLayout(Context context) {
        super(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }

    /**
     * Does nothing when the value is unchanged. The listener fires only when notify is false, so
     * the one-argument setChecked and toggle report changes, while passing true updates the state
     * silently.
     */
    public  void setChecked(boolean checked, boolean notify) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            if (!notify && this.listener != null) {
                listener.onCheckedChanged(this, this.checked);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that state_checked can be merged into the returned array
        // without overflowing it.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        return drawableState;
    }

    public void setOnCheckedListener(OnCheckedListener listener) {
        this.listener = listener;
    }
}
