/*
 * Adds three things to the save-menu base: an optional extra menu, a default content wrapper, and
 * a helper that ties a switch to a collapsible settings section and its connection editor.
 * Subclasses must implement onSave and getOptionsMenuId, and getIconRes returns 0.
 */
package com.server.auditor.ssh.client.fragments.editors.base;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CompoundButton;

import com.server.auditor.ssh.client.fragments.connection.BaseConnectionEditor;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;

/**
 * Host and group editors: the save item plus an optional menu of the editor's own
 * (getOptionsMenuId, 0 for none).
 */
public abstract class BaseEditorFragment extends BaseEditorMenuFragment implements TitleIconProvider {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // super inflates the save item first, so the editor's own items are added after it.
        super.onCreateOptionsMenu(menu, inflater);
        if (getOptionsMenuId() != 0) {
            inflater.inflate(getOptionsMenuId(), menu);
        }
    }

    /**
     * Default wrap; subclasses route their inflated view through here so the background and shared
     * frame are applied.
     */
    protected View createContentView(View view) {
        return wrapContentView(view);
    }

    /** A switch that shows its section and expands the section's editor while it is on; the section starts hidden. */
    protected CompoundButton bindSwitch(View view, int switchId, int sectionId, final BaseConnectionEditor<?> editor) {
        final View section = view.findViewById(sectionId);
        CompoundButton button = (CompoundButton) view.findViewById(switchId);
        // The listener is attached before the section is hidden, and it fires only when the
        // checked state changes.
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                section.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                editor.setExpanded(isChecked);
            }
        });
        // Hidden whatever the switch's current state. A later setChecked(true) shows it, while
        // setChecked(false) on an unchecked switch fires nothing and leaves it hidden.
        section.setVisibility(View.GONE);
        return button;
    }

    @Override
    public int getIconRes() {
        // 0 means editors have no icon.
        return 0;
    }

    @Override
    public abstract void onSave();

    public abstract int getOptionsMenuId();
}
