/*
 * Turns on the options menu, adds the save item and routes its selection to onSave. It also sets
 * the content view's background from an overridable color before wrapping it.
 */
package com.server.auditor.ssh.client.fragments.editors.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.base.BaseFragment;

/**
 * Editor screen with a save item in the toolbar; choosing it calls onSave.
 */
public abstract class BaseEditorMenuFragment extends BaseFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.editor_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            onSave();
            // Returns true so the selection is not passed on to other handlers.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected View wrapContentView(View view) {
        // Set on the inner view before wrapping, so the wrapper layout keeps its own background.
        view.setBackgroundResource(getBackgroundColorResId());
        return super.wrapContentView(view);
    }

    public int getBackgroundColorResId() {
        // White unless a subclass overrides it.
        return R.color.white;
    }

    protected abstract void onSave();
}
