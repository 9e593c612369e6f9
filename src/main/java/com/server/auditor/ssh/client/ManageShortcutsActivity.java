/*
 * Shows ShortcutsFragment in the shared drawer layout, with the drawer locked closed and an
 * up-enabled toolbar, so the screen behaves as a plain child screen.
 */
package com.server.auditor.ssh.client;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.server.auditor.ssh.client.fragments.shortcuts.ShortcutsFragment;
import com.server.auditor.ssh.client.util.ToolbarUtils;

public class ManageShortcutsActivity extends SshBaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_main);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The layout may lack a drawer, hence the null check before locking it.
        if (drawer != null) drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        setupToolbar();
        ShortcutsFragment fragment = new ShortcutsFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Applies the action bar height to the toolbar after it becomes the support action bar.
        ToolbarUtils.applyActionBarHeight(this, toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
