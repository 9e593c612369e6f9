/*
 * Drives a compact host chooser. bind inflates a label and an icon into a row, and tapping the row
 * toggles a HostListFragment in the given container through the fragment back stack. When a host
 * is picked, either by a tap or through selectHost, the list is popped, the caller's select
 * listener is told, the host is stored and the row is refreshed through the label formatter. bind
 * must run before any selection, setLabel or showImage call, because those write to the views it
 * looks up.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.hosts.HostsGroupAdapter;
import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.models.Host;

public final class HostPicker {

    private Context context;
    private FragmentManager fragmentManager;
    private int containerId;
    private HostsGroupAdapter.SortMode mode;
    private Host selectedHost;
    private HostListFragment.HostSelectListener selectListener;
    /**
     * One list fragment is made per picker and reused each time the list is shown.
     */
    private HostListFragment hostList = new HostListFragment();
    private LabelFormatter<Host> labelFormatter = new HostLabelFormatter();
    private TextView hostLabel;
    private ImageView hostImage;
    private HostPickerListener listener;

    public HostPicker(Context context,
                      FragmentManager fragmentManager,
                      int containerId,
                      HostsGroupAdapter.SortMode mode,
                      HostListFragment.HostSelectListener selectListener) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.mode = mode;
        this.selectListener = selectListener;

        // The list is set up once here: it is sorted by the picker mode, opened at the top level
        // (null group) and wired to close itself before passing the host on.
        HostsGroupAdapter hostsListAdapter = new HostsGroupAdapter(context);
        hostsListAdapter.setSortMode(mode);
        hostList.setAdapter(hostsListAdapter);
        hostList.navigateToGroup(null);
        hostList.setActionListener(new HostListFragment.HostSelectListener() {
            @Override
            public void onHostSelected(Host host) {
                popHostList();
                HostPicker.this.selectListener.onHostSelected(host);
                selectedHost = host;
                updateHostView();
            }
        });
    }

    public void bind(final ViewGroup layout) {
        View content = LayoutInflater.from(context).inflate(R.layout.host_picker, layout);
        hostImage = (ImageView) content.findViewById(R.id.hostImageView);
        hostLabel = (TextView) content.findViewById(R.id.hostTextView);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row acts as a toggle, judged by which fragment currently fills the
                // container. The optional HostPickerListener is told which way it went.
                if (isHostListShown()) {
                    popHostList();
                    if (listener != null) {
                        listener.onHostListHidden();
                    }
                } else {
                    showHostList();
                    if (listener != null) {
                        listener.onHostListShown();
                    }
                }
            }
        });
        // Terminal mode disables both the row and its label; SFTP mode only turns the label text
        // black.
        if (mode == HostsGroupAdapter.SortMode.Terminal) {
            layout.setEnabled(false);
            hostLabel.setEnabled(false);
        } else if (mode == HostsGroupAdapter.SortMode.SFTP) {
            hostLabel.setTextColor(Color.BLACK);
        }
    }

    public void setListener(HostPickerListener listener) {
        this.listener = listener;
    }

    /**
     * Affects only later refreshes; the label already on screen stays until the next selection.
     */
    public void setLabelFormatter(@NonNull LabelFormatter<Host> labelFormatter) {
        this.labelFormatter = labelFormatter;
    }

    public void selectHost(Host host) {
        hostList.selectHost(host);
    }

    public void setLabel(String label) {
        hostLabel.setText(label);
    }

    public void showImage(int resourceId) {
        hostImage.setVisibility(View.VISIBLE);
        hostImage.setImageResource(resourceId);
    }

    /**
     * A host with item id 0 gets only the Android icon, without making the image visible or
     * changing the label. Any other host gets its connection icon and its formatted label. Nothing
     * happens before the first selection.
     */
    private void updateHostView() {
        if (selectedHost != null) {
            if (selectedHost.getItemId() != 0) {
                hostImage.setVisibility(View.VISIBLE);
                hostImage.setImageResource(ConnectionIcons.getIcon(selectedHost.getConnectionInfo()).getIconResId());
                hostLabel.setText(labelFormatter.format(selectedHost));
            } else {
                hostImage.setImageResource(R.drawable.os_android_active);
            }
        }
    }

    private boolean isHostListShown() {
        return fragmentManager.findFragmentById(containerId) instanceof HostListFragment;
    }

    private void showHostList() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adding the replace to the back stack lets popHostList bring back whatever filled the
        // container before.
        transaction.replace(containerId, hostList).addToBackStack(null);
        transaction.commit();
    }

    /**
     * Returns true only when the list was showing and a back-stack pop was requested; otherwise
     * nothing changes.
     */
    public boolean popHostList() {
        if (isHostListShown()) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    public interface HostPickerListener {
        void onHostListShown();

        void onHostListHidden();
    }
}
