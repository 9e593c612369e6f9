package com.server.auditor.ssh.client.fragments.editors.base;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.server.auditor.ssh.client.interfaces.TitleIconProvider;

/**
 * Host and group editors: the save item plus an optional menu of the editor's own
 * (getOptionsMenuId, 0 for none).
 */
public abstract class BaseEditorFragment extends BaseEditorMenuFragment implements TitleIconProvider {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getOptionsMenuId() != 0) {
            inflater.inflate(getOptionsMenuId(), menu);
        }
    }

    protected View createContentView(View view) {
        return wrapContentView(view);
    }

    @Override
    public int getIconRes() {
        return 0;
    }

    @Override
    public abstract void onSave();

    public abstract int getOptionsMenuId();
}
