/*
 * Quick-connect fragment for the terminal side panel; it hides the activity's tab layout while
 * started, shows it again on stop, and makes postVisibility a no-op.
 */
package com.server.auditor.ssh.client.ssh.terminal.quickcommands;

import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.quickconnect.QuickConnectFragment;

public class QuickCommandsFragment extends QuickConnectFragment{

    @Override
    public void onStart() {
        super.onStart();
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
        super.onStop();
    }

    @Override
    protected void postVisibility(boolean visible) {

    }
}
