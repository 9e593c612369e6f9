/*
 * Shows identities and SSH keys in an IdentityKeyAdapter. Items set before the list exists are
 * kept by the base class and handed over when createAdapter runs; later items are pushed into the
 * live adapter and it is notified.
 */
package com.server.auditor.ssh.client.fragments.editors.pickers;

import android.widget.BaseAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters2.IdentityKeyAdapter;

import java.util.List;

/**
 * Picker over identities and SSH keys (KeyGroupModel items), shown with the identity list's
 * adapter.
 */
public class PickerBaseFragment extends BasePickerFragment<Object> {
    private IdentityKeyAdapter adapter;

    @Override
    protected BaseAdapter createAdapter() {
        adapter = new IdentityKeyAdapter(getActivity());
        adapter.setItems(items);
        return adapter;
    }

    @Override
    public void setItems(List<Object> items) {
        super.setItems(items);
        // Null until createAdapter runs. this.items is the list the base class stored.
        if (adapter != null) {
            adapter.setItems(this.items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.select_ssh_key;
    }

    @Override
    public int getIconRes() {
        return 0;
    }
}
