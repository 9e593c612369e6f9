/*
 * A dialog for building or editing a group of exactly four shortcut keys. Tapping a key in the
 * grid appends it to the keys list and paints it into the next slot, backspace removes the last
 * one, and Save writes the group to the shortcuts database. A keyGroup with a positive local id is
 * updated in place; otherwise a new row is added with an order 100 below the current minimum. On
 * tablets the fragment closes as a dialog, and elsewhere it closes by popping the back stack.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyLabelUtils;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.ShortcutGroup;

import java.util.ArrayList;
import java.util.List;

public class CreateShortcutDialogFragment extends DialogFragment {
    private TextView[] keyViews;
    /**
     * Ordered keys of the group, at most four; slot j shows keys.get(j). The grid callback rejects
     * duplicates.
     */
    private List<String> keys = new ArrayList<>(4);
    protected TextView titleView;
    /**
     * Taken from the registry when the fragment is constructed and used for every read and write
     * in saveShortcut.
     */
    private ShortcutsTrainDBAdapter shortcutsDb = AdapterRegistry.getInstance().getShortcutsTrainDBAdapter();
    private ShortcutsFragment.OnDoneListener onDoneListener;
    private ShortcutGroup keyGroup;

    /**
     * Keys are copied only when the group has exactly four; otherwise editing starts empty. The
     * listener and group are kept in plain fields, not in the arguments Bundle.
     */
    public static CreateShortcutDialogFragment newInstance(ShortcutGroup keyGroup, ShortcutsFragment.OnDoneListener onDoneListener) {
        CreateShortcutDialogFragment f = new CreateShortcutDialogFragment();
        f.onDoneListener = onDoneListener;
        f.keyGroup = keyGroup;
        if (keyGroup != null && keyGroup.getKeys().length == 4)
            for (int i = 0; i < keyGroup.getKeys().length; i++)
                f.keys.add(i, keyGroup.getKeys()[i]);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_shortcuts_dialog_fullscreen, container, false);
        titleView = (TextView) v.findViewById(R.id.shortcuts_dialog_title);
        GridView gridView = (GridView) v.findViewById(R.id.grid_view_keys);
        if (gridView != null) {
            ShortcutKeysAdapter adapter = new ShortcutKeysAdapter(getActivity(), new ShortcutKeysAdapter.OnKeySelectedListener() {
                @Override
                public void onKeySelected(String shortcut) {
                    // A duplicate key shows a toast, and a fifth key is ignored silently. The new
                    // key goes into slot keys.size()-1 after the add: with two keys present, the
                    // third tap fills index 2 and passes position 3 to the label.
                    if (!keys.contains(shortcut)) {
                        if (keys.size() < 4) {
                            keys.add(shortcut);
                            KeyLabelUtils.applyTheme("Material Light", keyViews[keys.size() - 1]);
                            KeyLabelUtils.setKeyLabel("Material Light", keyViews[keys.size() - 1], shortcut, keys.size());
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.shortcut_already_in_group, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            gridView.setAdapter(adapter);
        }
        // Slot views in left-to-right order. They are assigned after the grid listener is created,
        // but that listener reads them only on a tap, after onCreateView returns.
        keyViews = new TextView[]{
                (TextView) v.findViewById(R.id.key_edit1),
                (TextView) v.findViewById(R.id.key_edit2),
                (TextView) v.findViewById(R.id.key_edit3),
                (TextView) v.findViewById(R.id.key_edit4)
        };
        // In edit mode the title changes, and each prefilled non-empty key is painted with the
        // other theme and position 0.
        if (keyGroup != null) {
            titleView.setText(R.string.shortcuts_edit_group_title);
            for(int j = 0; j < keys.size(); j++){
                String key = keys.get(j);
                if (!TextUtils.isEmpty(key)) {
                    KeyLabelUtils.applyTheme(
                            "Non Terminal Light",
                            keyViews[j]
                    );
                    KeyLabelUtils.setKeyLabel(
                            "Non Terminal Light",
                            keyViews[j],
                            key,
                            0
                    );
                }
            }
        }
        TextView backspace = (TextView) v.findViewById(R.id.key_backspace);
        KeyLabelUtils.applyTheme("Material Light", backspace);
        KeyLabelUtils.setKeyIcon(
                backspace,
                R.drawable.ic_backspace_black
        );
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the last filled slot before removing its key, so keys.size()-1 still
                // points at that slot; with an empty list, the tap does nothing.
                if (keys.size() > 0) {
                    KeyLabelUtils.applyTheme("Material Light", keyViews[keys.size() - 1]);
                    KeyLabelUtils.setKeyLabel("Material Light", keyViews[keys.size() - 1], "", keys.size());
                    keys.remove(keys.size() - 1);
                }
            }
        });

        View btnCancel = v.findViewById(R.id.cancel);
        View btnSave = v.findViewById(R.id.save);
        if (btnCancel != null)
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            });
        if (btnSave != null)
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false means fewer than four non-empty keys; the dialog stays open and shows
                    // a toast.
                    if (saveShortcut()) {
                        dismissDialog();
                    } else {
                        Toast.makeText(getContext(), R.string.shortcuts_edit_empty_error_toast, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        return v;
    }

    /**
     * Saves only when hasAllKeys passes, then notifies onDoneListener and returns true; on false,
     * nothing is written and the listener is not called.
     */
    private boolean saveShortcut() {
        boolean result = false;
        if (hasAllKeys()) {
            // A positive local id marks an already stored group, which is updated by that id with
            // the current keys.
            if (keyGroup != null && keyGroup.getLocalId() > 0) {
                keyGroup.setKeys(keys.toArray(new String[0]));
                ShortcutsTrainDBModel shortcutsTrainDBModel = new ShortcutsTrainDBModel(keyGroup);
                shortcutsDb.editByLocalId(keyGroup.getLocalId(), shortcutsTrainDBModel.toContentValues());
            } else {
                // A new group gets an order below every stored one: if the current minimum is 5,
                // the new order is -95.
                double minOrder = shortcutsDb.getMinOrder() - 100;
                ShortcutsTrainDBModel shortcutsTrainDBModel = new ShortcutsTrainDBModel(keys.toArray(new
                        String[4]), minOrder);
                shortcutsDb.add(shortcutsTrainDBModel);
            }
            onDoneListener.onDone();
            result = true;
        }
        return result;
    }

    /**
     * True only for exactly four entries, none of them null or empty.
     */
    private boolean hasAllKeys() {
        if (keys.size() == 4) {
            for (String key : keys) {
                if (TextUtils.isEmpty(key)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private void dismissDialog() {
        // The isTablet resource chooses between dialog presentation and back-stack presentation;
        // this call closes the fragment the same way it was shown.
        if (getResources().getBoolean(R.bool.isTablet)) {
            dismiss();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is shown as a plain fragment, so this full-screen,
        // transparent, padded styling applies only in dialog form. It runs after super.onStart,
        // once the window exists.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                int defaultPadding = (int) getResources().getDimension(R.dimen.create_shortcut_dialog_paddings);
                int paddingTop = (int) getResources().getDimension(R.dimen.create_shortcut_dialog_padding_top);
                getDialog().getWindow().getDecorView().setPadding(defaultPadding, paddingTop, defaultPadding, defaultPadding);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed here because a window feature has to be requested before
        // content is set.
        dialog.requestWindowFeature(STYLE_NO_TITLE);
        return dialog;
    }
}
