/*
 * Shows a single-column popup listing the labels it is given and reports the index of the tapped
 * label to an OnIndexClickListener. The constructor sizes the window from the longest label and
 * the number of labels, then sets it up and fills it through KeyboardPopup. showAtTouch opens it
 * near the point where the anchor view was touched. Tapping a cell dismisses the popup first and
 * then calls the listener.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

import java.util.ArrayList;
import java.util.List;

public class MoreKeysPopup extends KeyboardPopup {

    private OnIndexClickListener arrowKeysPopup;

    public MoreKeysPopup(Context context, ArrayList<String> keys) {
        super(context);

        // Replaces the base list, so the list passed in is the one the adapter shows.
        this.keys = keys;

        // The list must have at least one label, or this call throws.
        int maxLen = keys.get(0).length();
        int len;
        for (String key : keys) {
            len = maxLen < key.length() ? key.length() : maxLen;
            maxLen = len;
        }

        // Width allows 9dp per character of the longest label: at density 2, with "sudo" as the
        // longest label, it is 72 px. The height holds one 38dp row per label plus one extra row.
        int width = (int) (9 * density * maxLen);
        int height = (int) (38 * density * (keys.size() + 1));
        // The context must be a TerminalActivity for this cast.
        Display display = ((TerminalActivity)this.context).getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int widthDisplay = size.x;
        // Only the width is cut to the display; a long list can still make the window taller than
        // the screen.
        if(width > widthDisplay)
            width = widthDisplay;
        setupPopup(width, height, R.layout.popup_additional_grid_view);
        populateKeys();
    }

    @Override
    protected void populateKeys() {

        MoreKeyAdapter keyAdapter = new MoreKeyAdapter(context, keys);
        gridView.setVerticalSpacing((int) (3.4F * density));
        gridView.setHorizontalSpacing((int) (3.4F * density));
        gridView.setNumColumns(1);
        gridView.setAdapter(keyAdapter);
    }

    public void showAtTouch(View anchorView, MotionEvent motionEvent) {
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        float moveToLeft = 100 * density;
        // Shifts the popup 100dp to the left of the touch; the event's coordinates are added to
        // the anchor's screen position.
        offset.x = (int) (location[0] + motionEvent.getX() - moveToLeft);
        // The popup's top edge sits at the touch point, with no vertical shift.
        offset.y = (int) (location[1] + motionEvent.getY());
        popupWindow.showAtLocation(
                anchorView, Gravity.NO_GRAVITY, offset.x, offset.y);
    }

    private class MoreKeyAdapter extends BaseAdapter {
        private Context context;
        private List<String> keys;
        private LayoutInflater inflater;

        public MoreKeyAdapter(Context context, List<String> keys) {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final KeyTextView key;
            if (view == null) {
                view = inflater.inflate(R.layout.more_keyboard_textview, null);
                key = (KeyTextView) view.findViewById(R.id.more_key);
            }
            else
                key = (KeyTextView) view.findViewById(R.id.more_key);
            key.setText(keys.get(position));

            key.setWidth((int) (50 * density));
            key.setHeight((int) (38 * density));
            // Labels may wrap onto a second line, and anything longer is cut with an ellipsis at
            // the end.
            key.setSingleLine(false);
            key.setMaxLines(2);
            key.setMaxLines(2);
            key.setEllipsize(TextUtils.TruncateAt.END);
            if(terminalStyle.equals("Material Light")){
                key.setTextColor(context.getResources().getColor(R.color.additional_keyboard_btn_text_color_light));
                key.setBackgroundResource(R.drawable.additional_keyboard_key_selector_light);
            } else {
                key.setTextColor(context.getResources().getColor(R.color.additional_keyboard_btn_text_color_dark));
                key.setBackgroundResource(R.drawable.additional_keyboard_key_selector_dark);
            }
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before the listener runs, so the listener sees the popup already
                    // closed.
                    dismiss();
                    if(arrowKeysPopup != null){
                        // Reports the list position, not the label; the listener maps it back to a
                        // key.
                        arrowKeysPopup.onIndexSelected(position);
                    }
                }
            });
            return view;
        }
    }

    public interface OnIndexClickListener{
        void onIndexSelected(int position);
    }

    /**
     * Optional; with no listener set, a tap only closes the popup.
     */
    public void setArrowKeysPopup(OnIndexClickListener arrowKeysPopup) {
        this.arrowKeysPopup = arrowKeysPopup;
    }
}
