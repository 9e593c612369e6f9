/*
 * Detail screen for local connections. It keeps the parent's menu, reconnect and event handling,
 * but replaces bindDetails so that the address row shows the working directory and the username,
 * password, port, status and error rows are hidden. newInstance goes through fillArguments, so it
 * uses the same argument keys as the parent.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.os.ResultReceiver;
import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.properties.LocalProperties;

public class LocalConnectionDetailsFragment extends ConnectionDetailsFragment {

    public static Fragment newInstance(UsedHost usedHost, ResultReceiver addPressStateReceiver) {
        return fillArguments(new LocalConnectionDetailsFragment(), usedHost, addPressStateReceiver);
    }

    @Override
    protected void bindDetails(View view, UsedHost usedHost) {
        connectionAlias = (TextView) view.findViewById(R.id.connection_alias);
        TextView connectionHost = (TextView) view.findViewById(R.id.host_address);
        TextView connectionDate = (TextView) view.findViewById(R.id.relative_connection_date);
        TextView connectionTime = (TextView) view.findViewById(R.id.connection_time);
        errorsLayout = view.findViewById(R.id.connection_errors_layout);
        errorsLayout.setVisibility(View.GONE);

        view.findViewById(R.id.username_layout).setVisibility(View.GONE);
        view.findViewById(R.id.password_layout).setVisibility(View.GONE);
        view.findViewById(R.id.port_layout).setVisibility(View.GONE);
        view.findViewById(R.id.status_layout).setVisibility(View.GONE);

        TextView addressTitle = (TextView)view.findViewById(R.id.address_title);
        // The address row is relabelled as a local path; the working directory fills it only when
        // local properties exist.
        addressTitle.setText(R.string.local_path_title);

        Bundle historyBundle = HistoryHelper.buildHistoryBundle(getActivity(), usedHost);

        if (connectionAlias != null) {
            CharSequence connectionAliasValue = historyBundle.getCharSequence("history_item_title", "");
            connectionAlias.setText(connectionAliasValue);
        }

        if (connectionHost != null) {
            LocalProperties localProperties = usedHost.getLocalProperties();
            if (localProperties != null) {
                connectionHost.setText(localProperties.getWorkingDirectory());
            }
        }

        if (connectionDate != null) {
            String relativeDate = historyBundle.getString("relative_date", "");
            connectionDate.setText(relativeDate);
        }

        if (connectionTime != null) {
            String connectionTimeText = historyBundle.getString("history_time", "");
            connectionTime.setText(connectionTimeText);
        }

        bindProtocolType(usedHost, view);
    }

    @Override
    protected UsedHost getUsedHost() {
        UsedHost host = super.getUsedHost();
        host.setDatesId(-1L);
        return host;
    }
}
