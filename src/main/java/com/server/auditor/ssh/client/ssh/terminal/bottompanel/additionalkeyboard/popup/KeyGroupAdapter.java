/*
 * Adapts a list of ShortcutGroup objects for a list or grid, where each item is a horizontal
 * KeysLayout row of four keys. getView reuses or inflates a row and then binds the group's labels,
 * ids, listener, style and button states to it. The style, states and touch listener passed to the
 * constructor are shared by every row. The setters swap in new groups or states, which take effect
 * the next time rows are bound.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.DefaultShortcuts;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.ShortcutGroup;
import com.server.auditor.ssh.client.widget.KeysLayout;

import java.util.ArrayList;
import java.util.List;

public class KeyGroupAdapter extends BaseAdapter {

    private Context context;
    /**
     * Replaced by the constructor argument, so the empty list here is only a default.
     */
    private List<ShortcutGroup> keyGroups = new ArrayList<>();
    private int keyWidth;
    private float margin;
    private final float density;
    private String buttonStyle;
    /**
     * Parallel to DefaultShortcuts.buttonNames: entry i is the state for button name i, so the
     * array must be at least that long.
     */
    private KeyTextView.KeyState[] buttonStates;
    private View.OnTouchListener touchListener;


    public KeyGroupAdapter(Context context, List<ShortcutGroup> aKeyGroups, int aKeyWidth, float aDefaultMargin, String buttonStyle, KeyTextView.KeyState[] buttonStates, View.OnTouchListener touchListener) {
        this.context = context;
        keyGroups = aKeyGroups;
        keyWidth = aKeyWidth;
        margin = aDefaultMargin;
        this.buttonStyle = buttonStyle;
        this.buttonStates = buttonStates;
        this.touchListener = touchListener;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // Screen density converts the 38dp row height into pixels.
        density = displayMetrics.density;
    }

    /**
     * The list is not notified here; the rows change only once the list redraws, for example after
     * notifyDataSetChanged.
     */
    public void setKeyGroups(List<ShortcutGroup> keyGroups) {
        this.keyGroups = keyGroups;
    }

    @Override
    public int getCount() {
        return keyGroups.size();
    }

    @Override
    public Object getItem(int position) {
        return keyGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ShortcutGroup keyGroup = keyGroups.get(position);
        KeysLayout layout;
        if (convertView == null) {
            layout = (KeysLayout) LayoutInflater.from(context).inflate(R.layout.terminal_key_group_layout, null);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            // Row width fits four keys with a margin after each: with keyWidth 120 and margin 8,
            // it is 512 px.
            layout.setLayoutParams(new AbsListView.LayoutParams((int) ((keyWidth + margin) * 4), (int) (38 * density)));
        } else {
            layout = (KeysLayout) convertView;
        }
        // Runs for both new and recycled rows, so a reused row always shows the group at this
        // position.
        bindGroup(keyGroup.getKeys(), (int) keyGroup.getLocalId(), layout);
        return layout;
    }

    public void setButtonStates(KeyTextView.KeyState[] buttonStates) {
        this.buttonStates = buttonStates;
    }

    private void bindGroup(String[] names, int groupNumber, KeysLayout group) {

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        (int) (keyWidth), (int) (38 * density));
        // Only a right margin, which matches the (keyWidth + margin) per key used for the row
        // width.
        params.setMargins(0, 0, (int) margin, 0);

        group.setButtonsStyle(buttonStyle);

        // Each group holds four keys with consecutive ids
        int[] keysIds = {groupNumber * 4, groupNumber * 4 + 1, groupNumber * 4 + 2, groupNumber * 4 + 3};
        group.setOnAdditionalKeysClickListener(touchListener);
        group.setKeyLabels(names, keysIds);
        group.setKeysLayoutParams(params);

        // Every row gets the full set of button states, so toggled states look the same in every
        // group.
        for(int i = 0; i < DefaultShortcuts.buttonNames.length; i++) {
            group.setButtonState(DefaultShortcuts.buttonNames[i], buttonStates[i]);
        }
    }
}
