/*
 * Shows the details of one known host entry: its name, with the port appended when a port is
 * stored as the note, the entry's address text, and the titles of saved hosts whose address equals
 * the entry's name. setKnownHost must be called before the view is created, because onCreateView
 * reads the entry without a null check. Creating the view posts a FragmentVisibilityEvent with
 * false, and destroying it posts one with true, so listeners on the event bus receive the two as a
 * pair.
 */
package com.server.auditor.ssh.client.fragments.knownhosts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.base.BaseHostFragment;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostEntry;
import com.server.auditor.ssh.client.util.EventBusHolder;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;

public class KnownHostInfoFragment extends BaseHostFragment implements TitleIconProvider {

    /**
     * Entry to display; it is set through setKnownHost and read only in onCreateView.
     */
    private HostEntry knownHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsTracker.getInstance().sendScreen(getString(getTitleRes()));

        View rootView = inflater.inflate(R.layout.known_host_info_fragment, container, false);
        EditText titleEdit = ((EditText) rootView.findViewById(R.id.editForTitleOfKnownHost));
        EditText keyContentEdit = ((EditText) rootView.findViewById(R.id.editForKnownHostKey));
        EditText hostsNamesEdit = ((EditText) rootView.findViewById(R.id.editHostsForKnownHost));
        if (knownHost.getNote() == null) {
            titleEdit.setText(knownHost.getName());
        } else {
            // A stored note holds the port, so the title reads like "example.org:2222".
            titleEdit.setText(String.format("%s:%s", knownHost.getName(), knownHost.getNote()));
        }
        keyContentEdit.setText(knownHost.getAddress());

        // Collect the aliases of all saved hosts whose address matches this known host
        for (Host currentHost: AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter()) {
            String hostAddress = currentHost.getAddress();
            if (knownHost.getName().equals(hostAddress)) {
                // The first match fills the field and reveals the hosts section. If that title is
                // empty, the field stays empty, so the next match is again handled as the first.
                if (hostsNamesEdit.getText().toString().isEmpty()) {
                    hostsNamesEdit.setText(currentHost.getTitle());
                    rootView.findViewById(R.id.hostsLayout).setVisibility(View.VISIBLE);
                } else {
                    if (!TextUtils.isEmpty(currentHost.getTitle())) {
                        // Later matches are appended with ", ", so two hosts titled web and db
                        // give "web, db". Matches with empty titles are skipped.
                        hostsNamesEdit.setText(String.format("%s, %s", hostsNamesEdit.getText(), currentHost.getTitle()));
                    }
                }
            }
        }
        EventBusHolder.getEventBus().post(new FragmentVisibilityEvent(false));
        return wrapContentView(rootView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusHolder.getEventBus().post(new FragmentVisibilityEvent(true));
    }

    //Sets the known host shown by this fragment.
    public void setKnownHost(HostEntry knownHost) {
        this.knownHost = knownHost;
    }

    @Override
    public int getSubtitleResId() {
        return 0;
    }

    @Override
    public int getIconRes() {
        return 0;
    }

    @Override
    public int getTitleRes() {
        return R.string.known_hosts_title;
    }
}
