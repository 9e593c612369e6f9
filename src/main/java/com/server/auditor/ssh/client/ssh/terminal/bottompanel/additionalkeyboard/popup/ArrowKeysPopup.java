/*
 * Shows a floating, draggable keypad with two rows of five arrow and extra keys, laid out in a
 * grid inside the popup window that KeyboardPopup builds. The constructor sizes the window, reads
 * the terminal style, and then fills the grid, so the grid from setupPopup exists before
 * populateKeys runs. Each key cell is tagged with its position and label and gets the touch
 * listener given through setTouchListener, which handles key presses. Dragging the grid moves the
 * window and stores its top-left corner in shared preferences, and showAt reopens the popup at
 * that stored spot.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.DefaultShortcuts;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTag;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

import java.util.HashMap;
import java.util.List;

public class ArrowKeysPopup extends KeyboardPopup {
    /**
     * Kept here because populateKeys and the adapter need the context during construction.
     */
    private Context context;
    /**
     * Read by the adapter each time it builds a cell, so it must be set before the grid first
     * draws its keys.
     */
    private View.OnTouchListener touchListener;
    private SharedPreferences prefs;
    /**
     * Own copy of the style preference, read after the base constructor; the adapter's light/dark
     * checks use this field.
     */
    private String terminalStyle;

    public ArrowKeysPopup(Context context) {
        super(context);
        this.context = context;
        // Window sized from dp units: six 50dp key widths by three 38dp key heights, converted to
        // pixels with the shared density.
        int width = (int) (50 * density * 6);
        int height = (int) (38 * density * 3);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        terminalStyle = prefs.getString("terminal_style_setting", "Material Light");
        setupPopup(width, height, R.layout.popup_additional_grid_view);
        populateKeys();
    }

    @Override
    protected void populateKeys() {
        // The order of these adds decides the grid order: with five columns, the first five keys
        // fill the top row and the next five fill the second.
        keys.add(DefaultShortcuts.arrowKeys[4]);
        keys.add(DefaultShortcuts.arrowKeys[2]);
        keys.add(DefaultShortcuts.arrowKeys[5]);
        keys.add(DefaultShortcuts.arrowKeys[6]);
        keys.add(DefaultShortcuts.extraKeys[7]);

        keys.add(DefaultShortcuts.arrowKeys[0]);
        keys.add(DefaultShortcuts.arrowKeys[3]);
        keys.add(DefaultShortcuts.arrowKeys[1]);
        keys.add(DefaultShortcuts.arrowKeys[7]);
        keys.add(DefaultShortcuts.extraKeys[5]);

        KeyAdapter keyAdapter = new KeyAdapter(context, keys);
        gridView.setVerticalSpacing((int) (3.4F * density));
        gridView.setHorizontalSpacing((int) (3.4F * density));
        gridView.setNumColumns(5);
        gridView.setAdapter(keyAdapter);

        // Dragging the grid moves the popup and remembers its position
        gridView.setOnTouchListener(new View.OnTouchListener() {
            // Touch offset inside the grid, kept across events of one drag; zero means none is
            // recorded yet.
            int diffX, diffY;
            int offsetX, offsetY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    diffX = (int) event.getX();
                    diffY = (int) event.getY();
                    return true;
                }
                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    // If the down event went to a key cell instead of the grid, no offset was
                    // recorded, so the first move event captures it instead.
                    if(diffX == 0 && diffY == 0){
                        diffX = (int) event.getX();
                        diffY = (int) event.getY();
                    }
                    // The new window origin is the raw screen touch minus the grid-local offset.
                    // For example, grabbing at (20,10) with the finger at raw (300,500) puts the
                    // popup at (280,490).
                    offsetX = (int) event.getRawX() - diffX;
                    offsetY = (int) event.getRawY() - diffY;
                    popupWindow.update(offsetX, offsetY, -1, -1, true);
                    // Saved on every move, so the last position reached survives even if no up
                    // event arrives.
                    prefs.edit().putInt("arrow_keys_x_position_popup", (int) offsetX).putInt("arrow_keys_y_position_popup", (int) offsetY).apply();
                    return true;
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Cleared so the next drag records a fresh offset.
                    diffX = 0;
                    diffY = 0;
                }
                return false;
            }
        });
    }

    @Override
    public void showAt(View view) {
        // A stored (0,0) counts as "no saved position", so a popup dragged exactly to the origin
        // later opens at the default spot above the key.
        int x = prefs.getInt("arrow_keys_x_position_popup", 0);
        int y = prefs.getInt("arrow_keys_y_position_popup", 0);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        if(x == 0 && y == 0) {
            super.showAt(view);
        } else {
            // Set here because the base showAt is skipped on this branch, and the dismiss listener
            // needs the anchor key to reset its state.
            anchorKey = (KeyTextView) view;
            popupWindow.showAtLocation(
                    view, Gravity.NO_GRAVITY, x, y);
        }
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    private class KeyAdapter extends BaseAdapter {
        private Context context;
        private List<String> keys;
        private LayoutInflater inflater;

        KeyAdapter(Context context, List<String> keys) {
            this.context = context;
            this.keys = keys;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public Object getItem(int position) {
            return keys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View view = convertView;
            final KeyTextView key;
            if (view == null) {
                // Rows are recycled; a new view is inflated only when the grid has none to reuse.
                view = inflater.inflate(R.layout.more_keyboard_textview, null);
                key = (KeyTextView) view.findViewById(R.id.more_key);
            } else
                key = (KeyTextView) view.findViewById(R.id.more_key);

            HashMap<String, Integer> iconsArray;
            if(terminalStyle.equals("Material Light")){
                iconsArray = DefaultShortcuts.lightIcons;
            } else {
                iconsArray = DefaultShortcuts.darkIcons;
            }

            // A label with an icon for the current style is shown as a one-character placeholder
            // covered by an ImageSpan, so the icon draws in place of text; any other label shows
            // as plain text.
            if (iconsArray.containsKey(keys.get(position))) {
                ImageSpan imageSpan = new ImageSpan(context, iconsArray.get(keys.get(position)));
                SpannableStringBuilder builder = new SpannableStringBuilder("g");
                builder.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                key.setText(builder, TextView.BufferType.SPANNABLE);
            } else
                key.setText(keys.get(position));

            key.setWidth((int) (50 * density));
            key.setHeight((int) (38 * density));
            if(terminalStyle.equals("Material Light")){
                key.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_light));
                key.setBackgroundResource(R.drawable.additional_keyboard_key_selector_light);
            } else {
                key.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_dark));
                key.setBackgroundResource(R.drawable.additional_keyboard_key_selector_dark);
            }
            // The tag lets the one shared touch listener tell which key was pressed by its
            // position and label.
            key.setTag(new KeyTag(position, keys.get(position)));
            key.setOnTouchListener(touchListener);
            return view;
        }
    }
}
