/*
 * Sets which sections of an already inflated prompt view are shown. The constructor looks up six
 * sections and hides every one of them. Each withX call then shows or hides a single section and
 * returns the builder, so calls chain. Any section no call mentions stays hidden. build hands back
 * the same view that was passed in.
 */
package com.server.auditor.ssh.client.session;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.server.auditor.ssh.client.R;

class PromptLayoutBuilder {
    private View view;

    private LinearLayout hostnameLayout;
    private LinearLayout keyLayout;
    private ScrollView keyboardInteractiveLayout;
    private LinearLayout editLayout;
    private ListView identityListView;
    private LinearLayout checkboxLayout;

    /**
     * The view must contain all six ids with these widget types; the casts and the setVisibility
     * calls below depend on it.
     */
    PromptLayoutBuilder(View view) {
        this.view = view;

        hostnameLayout = (LinearLayout) view.findViewById(R.id.hostname_layout);
        keyLayout = (LinearLayout) view.findViewById(R.id.key_layout);
        keyboardInteractiveLayout = (ScrollView) view.findViewById(R.id.keyboard_interactive_layout);
        editLayout = (LinearLayout) view.findViewById(R.id.edit_layout);
        identityListView = (ListView) view.findViewById(R.id.identity_list_view);
        checkboxLayout = (LinearLayout) view.findViewById(R.id.checkbox_layout);
        //hidden by default
        hostnameLayout.setVisibility(View.GONE);
        keyLayout.setVisibility(View.GONE);
        keyboardInteractiveLayout.setVisibility(View.GONE);
        editLayout.setVisibility(View.GONE);
        identityListView.setVisibility(View.GONE);
        checkboxLayout.setVisibility(View.GONE);
    }

    /**
     * This flag is kept across calls. Each press sets it, and while it is true the list's parent
     * is asked not to intercept the gesture.
     */
    private boolean touchToggled = false;

    /**
     * Passing false hides the section again, so repeated calls are allowed and the last one wins.
     */
    public PromptLayoutBuilder withHostname(boolean visible) {
        hostnameLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public PromptLayoutBuilder withKey(boolean visible) {
        keyLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public PromptLayoutBuilder withKeyboardInteractiveMessage(boolean visible) {
        keyboardInteractiveLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public PromptLayoutBuilder withEditText(boolean visible) {
        editLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public PromptLayoutBuilder withIdentityList(boolean visible) {
        identityListView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The listener is set whether visible is true or false, and each call replaces the
        // listener set by an earlier call.
        identityListView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Only a press is handled: it tells the list's parent not to take over the
                // gesture, so a drag that starts on the list scrolls the list instead of its
                // container.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchToggled = true;
                    v.getParent().requestDisallowInterceptTouchEvent(touchToggled);
                }
                // Returning false leaves the event unconsumed, so the ListView still does its own
                // scrolling and item clicks.
                return false;
            }
        });
        return this;
    }

    public PromptLayoutBuilder withSaveCheckbox(boolean visible) {
        checkboxLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Returns the constructor's view itself rather than a new one, so calling build twice gives
     * the same object.
     */
    public View build() {
        return view;
    }
}
