/*
 * Applies list actions to the known hosts file and reports them to a Callback. Deletion rewrites
 * the file directly and then calls onChanged once. editConnection is passed on as onItemAdded, and
 * a selected connection is passed on as onItemDeleted with its position. The edit, connect and
 * replicate events do nothing.
 */
package com.server.auditor.ssh.client.fragments.knownhosts;

import android.content.Context;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.interfaces.ConnectionActionListener;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

//Wrapper around the known hosts file that removes entries and forwards connection events to the callback
public class KnownHostsFileStore implements ConnectionActionListener {

    public static interface Callback {
        void onItemAdded(Connection item);
        void onItemDeleted(long position);
        void onChanged();
    }

    private final Callback listener;
    private final Context context;

    public KnownHostsFileStore(Callback listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onEdit(long position) {
    }

    @Override
    public void onConnect(Connection item) {
    }

    @Override
    public void editConnection(Connection connection) {
        listener.onItemAdded(connection);
    }

    @Override
    public void onReplicate(Connection connection){
    }

    /*
     * Expects a list of position to remove
     */
    @Override
    public void onDelete(long[] position) {
        for (int i = position.length - 1; i > -1; i--) {
            File knownHostsFile = AdapterRegistry.getInstance().getKnownHostsFile();
            List<String> knownHostList = new ArrayList<String>();
            BufferedReader br;

            try {
                br = new BufferedReader(new FileReader(knownHostsFile));
                String line = "";

                while ((line = br.readLine()) != null) {
                    knownHostList.add(line);
                }

                // The position is a zero-based line index. An index one past the end throws
                // IndexOutOfBoundsException, which the IOException handler does not catch.
                knownHostList.remove((int)position[i]);

                FileOutputStream fos = new FileOutputStream(knownHostsFile);

                for (String host : knownHostList) {
                    // Every line is written back followed by "\n", encoded with the platform
                    // default charset.
                    fos.write((host + "\n").getBytes());
                }
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        listener.onChanged();
    }

    @Override
    public void onConnectionSelected(Connection connection, long position) {
        listener.onItemDeleted(position);
    }
}
