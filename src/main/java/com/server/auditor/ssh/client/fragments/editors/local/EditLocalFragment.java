/*
 * Local-shell editor opened on an existing connection: it loads that connection into the model and
 * reuses the base save, which updates the stored row because loadConnection sets a database id.
 */
package com.server.auditor.ssh.client.fragments.editors.local;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;

public class EditLocalFragment extends NewLocalFragment {

    public EditLocalFragment() {
        super();
    }

    public static Fragment newInstance(Connection connection) {
        return attachConnection(new EditLocalFragment(), connection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading runs after the base onCreate so the connection's parent group replaces the one
        // the base looked up from arguments.
        Bundle args = getArguments();
        Connection connection = args.getParcelable("connection_bundle");
        loadConnection(connection);
    }


    @Override
    public int getTitleRes() {
        return R.string.edit_local;
    }
}
