/*
 * Works as a small file browser. It starts at the external storage root and lists each directory's
 * names sorted, with a ".." row first when a parent exists. Tapping a directory reloads the list
 * in place, and tapping anything else tries to load it as a key. The directory and the entry list
 * are shared between the click handler and openDirectory.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses external storage; the file picked is loaded as a private key and returned with
 * RESULT_OK in the "ssh_key_extra" extra. Files JSch refuses stay on screen with a message.
 */
public class SshKeyChooserActivity extends SshBaseFragmentActivity {

    /**
     * File.list never returns "." or "..", so this label cannot clash with a real entry.
     */
    private static final String PARENT = "..";

    /**
     * The click handler resolves a tapped name against this directory, so it must change together
     * with the entries.
     */
    private File currentDir;
    /**
     * Backs the adapter directly; openDirectory edits it in place and then notifies, so the
     * adapter keeps the same list object.
     */
    private final List<String> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssh_key_chooser_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ListView list = (ListView) findViewById(R.id.file_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = entries.get(position);
                // The ".." row exists only when getParentFile is non-null, so the resolved file
                // here is never null.
                File file = PARENT.equals(name) ? currentDir.getParentFile() : new File(currentDir, name);
                if (file.isDirectory()) {
                    openDirectory(file);
                } else {
                    chooseKey(file);
                }
            }
        });
        // The absolute path lets getParentFile walk up through real directories, so the ".." row
        // appears below the root.
        openDirectory(Environment.getExternalStorageDirectory().getAbsoluteFile());
    }

    private void openDirectory(File dir) {
        currentDir = dir;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(dir.getAbsolutePath());
        }
        entries.clear();
        // The filesystem root has no parent, so no ".." row is shown there.
        if (dir.getParentFile() != null) {
            entries.add(PARENT);
        }
        // list returns null for an unreadable directory; the screen then shows only the ".." row,
        // or nothing at the root.
        String[] names = dir.list();
        if (names != null) {
            // Plain String order puts capitals first, so "Zeta" sorts before "alpha", and files
            // and directories are mixed.
            Arrays.sort(names);
            entries.addAll(Arrays.asList(names));
        }
        adapter.notifyDataSetChanged();
    }

    private void chooseKey(File file) {
        try {
            SshKeyDBModel key = new SshKeyLoader().loadKey(file.getAbsolutePath(), file.getName());
            Intent result = new Intent();
            result.putExtra("ssh_key_extra", key);
            setResult(RESULT_OK, result);
            finish();
        } catch (Exception e) {
            Toast.makeText(this, R.string.import_failed, Toast.LENGTH_LONG).show();
        }
    }
}
