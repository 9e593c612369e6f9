/*
 * Shows the twelve function keys F1 to F12 as a popup grid of six columns, which gives two rows.
 * The constructor sizes the window, sets it up through KeyboardPopup, and fills the grid. Each key
 * cell carries a KeyTag and the touch listener given through setTouchListener. showAt opens the
 * window above the pressed key, as the base class does.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTag;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

import java.util.List;

public class FunctionKeysPopup extends KeyboardPopup {
    private View.OnTouchListener touchListener;

    public FunctionKeysPopup(Context context) {
        super(context);
        // Seven 50dp key widths by three 38dp heights. At density 3 the width is 1050 px, and it
        // is cut to the screen width on narrower screens.
        int width = (int) (50 * density * 7);
        int height = (int) (38 * density * 3);
        if(width > screenWidth)
            width = screenWidth;
        setupPopup(width, height, R.layout.popup_additional_grid_view);
        populateKeys();
    }

    @Override
    protected void populateKeys() {
        int i;
        // Labels are generated, not looked up, so the key at position 0 is "F1" and the one at
        // position 11 is "F12".
        for(i = 1; i <= 12; i++ )
            keys.add(String.format("F%d", i));

        KeyAdapter keyAdapter = new KeyAdapter(context, keys);
        gridView.setVerticalSpacing((int) (3.4F * density));
        gridView.setHorizontalSpacing((int) (3.4F * density));
        gridView.setNumColumns(6);
        gridView.setAdapter(keyAdapter);
    }

    @Override
    public void showAt(View view) {
        // Set on every show before delegating, overriding the input mode that setupPopup chose.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        super.showAt(view);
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
                view = inflater.inflate(R.layout.more_keyboard_textview, null);
                key = (KeyTextView) view.findViewById(R.id.more_key);
            } else
                key = (KeyTextView) view.findViewById(R.id.more_key);

            // Uses the style read by the base constructor, since this class has no style field of
            // its own.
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
            // The tag carries the grid position and label, so the shared touch listener can tell
            // the keys apart.
            key.setTag(new KeyTag(position, keys.get(position)));
            key.setOnTouchListener(touchListener);
            return view;
        }
    }
}
