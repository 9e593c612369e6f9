/*
 * Runs the import once, when the view is first built: it resolves the chosen group, saves each
 * host with a new SshProperties, links the tags and reports the counts through the subclass. The
 * setters must be called before that first view, since the import reads importedHosts, group and
 * tags then. The view then lists each host as imported or failed and sets the activity result with
 * the title, and Done finishes the activity.
 */
package com.server.auditor.ssh.client.iaas.base.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.hostops.HostManager;
import com.server.auditor.ssh.client.hostops.TagManager;
import com.server.auditor.ssh.client.iaas.base.ImportedHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Saves the imported hosts as SSH hosts in the chosen group with the chosen tags plus each host's
 * own tags, lists them and hands the outcome to the calling screen as its "message" result.
 */
public abstract class ImportResultBaseFragment extends Fragment {

    private List<ImportedHost> importedHosts = new ArrayList<>();
    private GroupDBModel group;
    private List<TagDBModel> tags = new ArrayList<>();
    /**
     * Addresses of hosts that were not saved. A host fails only when its address is empty.
     */
    private final List<String> failedHosts = new ArrayList<>();
    /**
     * Keeps the import to one run when the view is created again.
     */
    private boolean imported;

    public void setImportedHosts(List<ImportedHost> importedHosts) {
        this.importedHosts = importedHosts;
    }

    public void setGroup(GroupDBModel group) {
        this.group = group;
    }

    public void setTags(List<TagDBModel> tags) {
        this.tags = tags;
    }

    public String getTitle() {
        // Example: 5 hosts with 1 failed give 4, so the plural title is filled with 4. Exactly 1
        // success uses the singular title with no number.
        int count = importedHosts.size() - failedHosts.size();
        return count == 1 ? TermiusApplication.getAppContext().getString(getSingleHostTitle())
                : TermiusApplication.getAppContext().getString(getMultipleHostsTitle(), count);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!imported) {
            imported = true;
            importHosts();
        }
        View rootView = inflater.inflate(R.layout.import_result_layout, container, false);
        ((TextView) rootView.findViewById(R.id.import_result_title)).setText(getTitle());
        LinearLayout list = (LinearLayout) rootView.findViewById(R.id.import_result_list);
        for (ImportedHost host : importedHosts) {
            TextView row = new TextView(getActivity());
            // A row whose address is in failedHosts is shown as failed. Since failed addresses are
            // empty, every row with an empty address matches.
            String label = TextUtils.isEmpty(host.getLabel()) ? host.getAddress() : host.getLabel();
            row.setText(getString(failedHosts.contains(host.getAddress())
                    ? R.string.import_result_host_failed : R.string.import_result_host_imported, label, host.getAddress()));
            list.addView(row);
        }
        rootView.findViewById(R.id.import_result_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return rootView;
    }

    private void importHosts() {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        HostManager hostManager = registry.getSyncCoordinator(registry.getSyncServiceHelper());
        // A group not stored yet (id 0 or below) is matched against the stored groups by equals
        // and takes that group's id. Otherwise it is added and takes the id that add returns, so
        // the hosts point at a stored group.
        if (group != null && group.getIdInDatabase() <= 0) {
            List<GroupDBModel> groups = registry.getGroupDBAdapter().getItemListWhichNotDeleted();
            group.setIdInDatabase(groups.contains(group) ? groups.get(groups.indexOf(group)).getIdInDatabase()
                    : registry.getGroupDBAdapter().add(group));
        }
        // Loaded once. New titles are appended below, so a tag named by several hosts is the same
        // object for all of them in this run.
        List<TagDBModel> existingTags = registry.getTagDBAdapter().getItemListWhichNotDeleted();
        for (ImportedHost importedHost : importedHosts) {
            if (TextUtils.isEmpty(importedHost.getAddress())) {
                failedHosts.add(importedHost.getAddress());
                continue;
            }
            String title = TextUtils.isEmpty(importedHost.getLabel()) ? importedHost.getAddress() : importedHost.getLabel();
            Host host = new Host(importedHost.getAddress(), title, new SshProperties(), null, null, group);
            long hostId = hostManager.saveHost(host);
            // Each host gets a copy of the chosen tags, so adding this host's own tags leaves the
            // shared list untouched.
            List<TagDBModel> hostTags = new ArrayList<>(tags);
            for (String tagTitle : importedHost.getTags()) {
                TagDBModel tag = new TagDBModel(tagTitle);
                if (existingTags.contains(tag)) {
                    tag = existingTags.get(existingTags.indexOf(tag));
                } else {
                    existingTags.add(tag);
                }
                hostTags.add(tag);
            }
            TagManager.assignTags(hostId, hostTags);
        }

        int hostsCount = importedHosts.size();
        // Nothing is reported for an empty import. Example: 3 hosts with 1 failed report 3 in
        // total, 2 successful and 1 failed.
        if (hostsCount > 0) {
            Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
            // A missing label key is formatted as "null". Example: "{Group Chosen} {Tags Not
            // Chosen}"; the error filter adds " {count of tags = 0}", 0 also being the default
            // when that key is absent.
            String filter = String.format("{%s} {%s}", arguments.getString("group_chosen_label"),
                    arguments.getString("tags_chosen_label"));
            String errorFilter = String.format("%s {count of tags = %d}", filter, arguments.getInt("count_of_tags"));
            reportImportResult(filter, errorFilter, hostsCount, hostsCount - failedHosts.size(), failedHosts.size());
        }
        // The result is set even for an empty import, carrying the title text as "message".
        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("message", getTitle()));
    }

    protected abstract int getSingleHostTitle();

    protected abstract int getMultipleHostsTitle();

    protected abstract void reportImportResult(String filter, String errorFilter, int hostsCount,
                                               int successfulImportHostsCount, int failedHostsCount);
}
