/*
 * Lists the entries of the known hosts file in a grid and handles the contextual actions on them.
 * getHostEntries parses the file into HostEntry items, with the host as the name and any bracketed
 * port as the note, and onStart loads them into the adapter. Deletion is passed to
 * selectionListener.onDelete. The add-to-host action turns one selected entry into a new Host and
 * hands it to selectionListener.editConnection.
 */
package com.server.auditor.ssh.client.fragments.knownhosts;

import android.content.res.Configuration;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters2.KnownHostsAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.containers.BaseGridFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostEntry;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class KnownHostsListFragment extends BaseGridFragment {

    public KnownHostsListFragment() {
        super.setEmptyTextResources(R.string.no_saved_known_hosts, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the file, so entries added by connections since the last visit show up.
        ((KnownHostsAdapter) getAdapter()).setItems(getHostEntries());
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        super.onPrepareActionMode(actionMode, menu);
        long[] checkedId = getCheckedIds();
        // Add to host is offered only when exactly one item is checked and that entry is not
        // enabled. Checked ids are used as adapter positions.
        if (checkedId.length == 1 &&
                !((HostEntry) getAdapter().getItem((int) checkedId[0])).isEnabled()) {
            menu.findItem(R.id.add_to_host).setVisible(true);
        } else {
            menu.findItem(R.id.add_to_host).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem selectedMenuItem) {
        boolean returnVal = false;
        // Actions the base class handles take priority; only unhandled ones reach the switch.
        if (super.onActionItemClicked(mode, selectedMenuItem)) {
            returnVal = true;
        } else {

            switch (selectedMenuItem.getItemId()) {
                case R.id.add_to_host:
                    long id = getCheckedIds()[0];
                    HostEntry knownHostRowType = (HostEntry) getAdapter().getItem((int) id);
                    final String knownHost = knownHostRowType.getName();
                    Host createdHost;
                    if (knownHostRowType.getNote() == null) {
                        createdHost = new Host(knownHost);
                    } else {
                        Integer port = Integer.parseInt(knownHostRowType.getNote());
                        SshProperties properties = new SshProperties(port, null,
                                null, null, null);
                        createdHost = new Host(knownHost, null, properties);
                    }
                    selectionListener.editConnection(createdHost);
                    clearSelection();
                    // The action is handled, so the selection is cleared, the action mode is
                    // closed and true is returned.
                    mode.finish();
                    returnVal = true;
                    break;
            }
        }
        return returnVal;
    }

    /**
     * Reads the file one line at a time and splits each line on runs of whitespace. The first
     * field is the host pattern, and the third is the text passed to HostEntry along with the
     * host. An IOException is printed, and the entries read so far are returned. A missing file
     * raises FileNotFoundException, so it gives an empty list.
     */
    public List<HostEntry> getHostEntries() {
        File knownHostsFile = AdapterRegistry.getInstance().getKnownHostsFile();
        List<HostEntry> knownHostList = new ArrayList<HostEntry>();
        BufferedReader br;

        try {
            br = new BufferedReader(new FileReader(knownHostsFile));
            String line = "";
            String[] fields;
            String[] typeKey;

            while ((line = br.readLine()) != null) {
                fields = line.split("\\s+");
                // "[h]:22" splits at the last "]:" into "h" and "22", so an IPv6 host keeps its
                // colons. A bare "h" gives no port.
                int portStart = fields[0].lastIndexOf("]:");
                if (fields[0].startsWith("[") && portStart > 0) {
                    typeKey = new String[] { fields[0].substring(1, portStart),
                            fields[0].substring(portStart + 2) };
                } else {
                    // Without a bracketed port, all brackets are stripped, so "[h]" becomes "h",
                    // and a plain comma list such as "a,b" stays as one name.
                    typeKey = new String[] { fields[0].replace("[", "").replace("]", "") };
                }

                // Lines with fewer than three fields are skipped. A blank line splits into a
                // single empty field, so it is skipped too.
                if (fields.length <= 2 || fields[2] == null) {
                    continue;
                }

                HostEntry knownHostRowType = new HostEntry(typeKey[0], fields[2]);
                if (typeKey.length > 1) {
                    knownHostRowType.setNote(typeKey[1]);
                }
                knownHostList.add(knownHostRowType);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return knownHostList;
    }

    @Override
    public int getSelectionMenuId() {
        return R.menu.known_hosts_contextual_menu;
    }

    @Override
    public void handleItemClick(int position) {
        //Not used by our implementation
    }

    @Override
    public void editSelectedItem() {
        //Not used by our implementation
    }

    @Override
    public int getTitleRes() {
        return R.string.known_hosts_identities;
    }

    @Override
    public int getIconRes() {
        return R.drawable.menu_knownhosts;
    }

    @Override
    public void deleteSelectedItems() {
        long[] itemsForDelete = getCheckedIds();
        // Checked ids go to the listener as positions. This method notifies the adapter but does
        // not replace its items, which onStart reloads from the file.
        selectionListener.onDelete(itemsForDelete);
        getAdapter().notifyDataSetChanged();
        AnalyticsTracker.getInstance().sendEvent(getString(getTitleRes()),
                "Item Action",
                "Deleted", 0L);
    }
}
