/*
 * A grid adapter that lists every key the user can put into a shortcut group. The list is built
 * once in the constructor from the DefaultShortcuts arrays, with sync keys removed when sync is
 * disabled. Each cell is a new or recycled TextView themed and labelled with its key. A tap
 * cancels any preview toast and reports the key to OnKeySelectedListener, while a long press shows
 * the key's name in a toast placed just above the cell. Both listeners share one toast field, so
 * only one preview is shown at a time.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.DefaultShortcuts;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyLabelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ShortcutKeysAdapter extends BaseAdapter {

    /**
     * The last preview toast; it is cancelled before a new preview is shown and on every tap.
     */
    private Toast toast;
    private List<String> keys;
    private OnKeySelectedListener keyCallback;
    private FragmentActivity activity;

    ShortcutKeysAdapter(FragmentActivity activity, OnKeySelectedListener keyCallback) {
        this.activity = activity;
        this.keyCallback = keyCallback;
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
        // removeAll on it would throw UnsupportedOperationException.
        List<String> basicKeys = new ArrayList<String>(
                Arrays.asList(DefaultShortcuts.BASE_KEYS)
        );
        if (!SessionStorage.getInstance().isSyncEnabled()) {
            basicKeys.removeAll(Arrays.asList(DefaultShortcuts.SYNC_KEYS));
        }
        // The order in which the groups are appended is the order of the cells in the grid.
        keys = new ArrayList<>(basicKeys);
        keys.addAll(Arrays.asList(DefaultShortcuts.PHYSICAL_KEYS));
        keys.addAll(Arrays.asList(DefaultShortcuts.PHYSICAL_EXTRA_KEYS));
        keys.addAll(Arrays.asList(DefaultShortcuts.PHYSICAL_OTHER_KEYS));
        keys.addAll(Arrays.asList(DefaultShortcuts.VIRTUAL_KEYS));
        keys.addAll(Arrays.asList(DefaultShortcuts.VIRTUAL_EXTRA_KEYS));
        keys.addAll(Arrays.asList(DefaultShortcuts.VIRTUAL_OTHER_KEYS));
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
        // Using the position as the id works because keys does not change after construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tvShortcut;
        // Only new views get the fixed height, centring and 13sp single-line setup; recycled views
        // already have it, so only the theme, label and listeners are reapplied below.
        if (convertView == null) {
            tvShortcut = new TextView(activity);
            int height = (int) activity.getResources().getDimension(R.dimen.key_text_view_height);
            tvShortcut.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    height));
            tvShortcut.setGravity(Gravity.CENTER);
            tvShortcut.setPadding(0, 0, 0, 0);
            tvShortcut.setMaxLines(1);
            tvShortcut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        } else {
            tvShortcut = (TextView) convertView;
        }

        String toPrint = keys.get(position);

        KeyLabelUtils.applyTheme(
                "Material Light",
                tvShortcut
        );
        KeyLabelUtils.setKeyLabel(
                "Material Light",
                tvShortcut,
                toPrint,
                position
        );
        // Listeners are rebuilt on every bind because a recycled view may have shown a different
        // key before.
        tvShortcut.setOnClickListener(createClickListener(toPrint));
        tvShortcut.setOnLongClickListener(createLongClickListener(toPrint));
        return tvShortcut;
    }

    @NonNull
    private View.OnLongClickListener createLongClickListener(final String toPrint) {
        // Returning true consumes the long press, so a click does not also fire for the same
        // touch.
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(activity, toPrint, Toast.LENGTH_SHORT);
                showToastAboveView(toast, v, activity.getWindow());
                toast.show();
                return true;
            }
        };
    }

    /**
     * Converts the cell's window position into coordinates relative to the visible display frame,
     * measures the toast at its natural size, centres it horizontally on the cell and places its
     * bottom 10dp above the cell's top. Example: a cell at x=100 with width 80 and a toast 120
     * wide gives x = 100 + (80-120)/2 = 80; a cell top of 400, a toast height of 60 and density 2
     * give y = 400-60-20 = 320.
     */
    private static void showToastAboveView(Toast toast, View currentView,
                                           Window window) {
        Rect r = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(r);
        final int[] location = new int[2];
        currentView.getLocationInWindow(location);
        int currentViewPostionX = location[0] - r.left;
        int currentViewPostionY = location[1] - r.top;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        int widtoastSpec = View.MeasureSpec
                .makeMeasureSpec(displayMetrics.widthPixels,
                        View.MeasureSpec.UNSPECIFIED);
        int heightoastSpec = View.MeasureSpec.makeMeasureSpec(
                displayMetrics.heightPixels, View.MeasureSpec.UNSPECIFIED);
        // UNSPECIFIED lets the toast view report its own size, which is needed because it is
        // measured before being shown.
        toast.getView().measure(widtoastSpec, heightoastSpec);
        int yDiff = toast.getView().getMeasuredHeight();
        int xDiff = toast.getView().getMeasuredWidth();
        float offset = 10 * displayMetrics.density;
        toast.setGravity(Gravity.TOP | Gravity.START,
                currentViewPostionX + (currentView.getWidth() - xDiff) / 2,
                (int) (currentViewPostionY - yDiff - offset));
    }

    @NonNull
    private View.OnClickListener createClickListener(final String toPrint) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toast != null) {
                    toast.cancel();
                }
                // Duplicate and full-group handling is left to the callback; the adapter reports
                // every tap.
                keyCallback.onKeySelected(toPrint);
            }
        };
    }

    public interface OnKeySelectedListener {
        void onKeySelected(String key);

    }


}
