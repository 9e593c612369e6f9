/*
 * Inflates the shared import layout, lets the subclass add its own views through initViews, and
 * wires the import button. A click records whether a group and tags were chosen and then calls the
 * subclass's startImport. showProgress disables the button while a load runs. Subclasses turn
 * their loaded items into ImportedHosts with buildImportedHosts.
 */
package com.server.auditor.ssh.client.iaas.base.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.iaas.base.ImportedHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Form for importing hosts of one cloud provider: the subclass puts its fields into R.id.container,
 * the import button starts its load, and the hosts it finds (of type T) become ImportedHosts that
 * go into importSettings.group with importSettings.tags.
 */
public abstract class ImportFragmentBase<T> extends Fragment {

    /**
     * Shared between the form and the import. A null group means none was chosen; tags starts as
     * an empty list.
     */
    public static class ImportSettings {
        public GroupDBModel group;
        public List<TagDBModel> tags = new ArrayList<>();
    }

    protected final ImportSettings importSettings = new ImportSettings();
    /**
     * Analytics labels telling whether the import has a group and tags.
     */
    protected String groupChosenLabel;
    protected String tagsChosenLabel;

    private View importButton;
    private View progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.import_base_layout, container, false);
        importButton = rootView.findViewById(R.id.import_button);
        progress = rootView.findViewById(R.id.import_progress);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The labels are fixed at click time, before startImport, so the import sees the
                // choice as it stood when it started.
                groupChosenLabel = importSettings.group != null ? "Group Chosen" : "Group Not Chosen";
                tagsChosenLabel = importSettings.tags.isEmpty() ? "Tags Not Chosen" : "Tags Chosen";
                startImport();
            }
        });
        initViews(inflater, rootView);
        return rootView;
    }

    /**
     * Does nothing before onCreateView has found the views. Showing progress disables the import
     * button, so a second click cannot start another import.
     */
    protected void showProgress(boolean show) {
        if (progress != null) {
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
            importButton.setEnabled(!show);
        }
    }

    public abstract int getTitleRes();

    protected abstract void initViews(LayoutInflater inflater, View rootView);

    protected abstract void startImport();

    protected abstract List<ImportedHost> buildImportedHosts(List<T> hosts);
}
