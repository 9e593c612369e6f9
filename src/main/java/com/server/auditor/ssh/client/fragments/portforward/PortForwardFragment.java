/*
 * Lists port forwarding rules in a grid and drives a contextual action mode over the selected
 * ones. Each onResume reloads the rules together with the ids the session manager reports as
 * running, then enables search and the FAB only when a host is stored. The selection handlers
 * treat every checked id as an adapter position and read that item's rule id and active state.
 * Edits, connects and deletes go to selectionListener, while close stops rules directly through
 * SessionManager.
 */
package com.server.auditor.ssh.client.fragments.portforward;

import android.annotation.SuppressLint;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters2.PortForwardingRulesAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.containers.BaseGridFragment;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;
import com.server.auditor.ssh.client.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class PortForwardFragment extends BaseGridFragment {

    public PortForwardFragment() {
        setEmptyTextResources(R.string.empty_text_pfrules_no_hosts, R.string.empty_text_pfrules);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Running rule ids are passed along with the stored rules; the menu and delete logic below
        // read each item's isActive state.
        List<PFRuleViewItem> rules = AdapterRegistry.getInstance().getPFRulesDBAdapter().getItemsForBaseAdapter(
                SessionManager.getInstance().getRunningRuleIds()
        );
        ((PortForwardingRulesAdapter) getAdapter()).setRules(rules);
        // The rules are swapped into the existing adapter, so it is told its data changed in order
        // to redraw.
        getAdapter().notifyDataSetChanged();
        // True only when at least one host is stored; the override below also enables the FAB with
        // the same value.
        setSearchMode(
                AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().size() != 0
        );
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        super.onPrepareActionMode(mode, menu);
        long checkedIds[] = getCheckedIds();

        // One selection shows edit and the individual group, plus exactly one of close or connect,
        // depending on whether the rule is active.
        if (checkedIds.length == 1) {
            menu.setGroupVisible(R.id.menu_group_individual, true);
            menu.findItem(R.id.edit).setVisible(true);

            PFRuleViewItem selectedRuleItem = (PFRuleViewItem) getAdapter().getItem((int) checkedIds[0]);
            if (selectedRuleItem.isActive()) {
                menu.findItem(R.id.close).setVisible(true);
                menu.findItem(R.id.connect).setVisible(false);
            } else {
                menu.findItem(R.id.close).setVisible(false);
                menu.findItem(R.id.connect).setVisible(true);
            }

        } else {
            // Several selections show the individual group and close only when every selected rule
            // is active; for example, three selected with one inactive hides both. With nothing
            // selected, only edit is hidden.
            if (checkedIds.length > 1) {
                boolean allOpened = true;
                for (long id : checkedIds) {
                    // Once one rule is inactive, the && short-circuits and the remaining items are
                    // not looked up.
                    allOpened = allOpened && ((PFRuleViewItem) getAdapter().getItem((int) id)).isActive();
                }
                menu.setGroupVisible(R.id.menu_group_individual, allOpened);
                menu.findItem(R.id.close).setVisible(allOpened);
            }
            menu.findItem(R.id.edit).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Items the base fragment handles end here without clearing the selection.
        if (super.onActionItemClicked(mode, item))
            return true;

        switch (item.getItemId()) {
            case R.id.connect: {
                long checkedIds[] = getCheckedIds();
                // Only the first checked item is used; connect is shown only for a single
                // selection.
                PFRuleViewItem ruleItem = (PFRuleViewItem) getAdapter().getItem((int) checkedIds[0]);
                selectionListener.onConnectionSelected(ruleItem, ruleItem.getRuleId());
                break;
            }
            case R.id.close: {
                long checkedIds[] = getCheckedIds();
                for (long id : checkedIds) {
                    PFRuleViewItem ruleItem = (PFRuleViewItem) getAdapter().getItem((int) id);
                    // Each selected rule is stopped by its rule id, not by its position.
                    SessionManager.getInstance().stopRule(ruleItem.getRuleId());
                }
                break;
            }
            default:
                return false;
        }

        // Reached only after connect or close; unknown items returned false above and keep the
        // action mode open.
        clearSelection();
        mode.finish();
        return true;
    }

    @Override
    public void editSelectedItem() {
        long checkedIds[] = getCheckedIds();
        // Editing needs exactly one selection; zero or several does nothing.
        if (checkedIds == null || checkedIds.length != 1)
            return;

        PFRuleViewItem item = (PFRuleViewItem) getAdapter().getItem((int) checkedIds[0]);
        long pfRuleId = item.getRuleId();
        // The long rule id is narrowed to int for the listener.
        selectionListener.onEdit((int) pfRuleId);
    }

    @Override
    public void handleItemClick(int position) {
        long pfRuleId = ((PFRuleViewItem) getAdapter().getItem(position)).getRuleId();
        selectionListener.onEdit((int) pfRuleId);
    }

    @Override
    public void deleteSelectedItems() {
        List<Long> ruleIds = new ArrayList<>();
        long checkedIds[] = getCheckedIds();
        // The ids were read before the selection is cleared, so the loop still sees them.
        clearSelection();

        if (checkedIds != null) {
            for (long id : checkedIds) {
                try {
                    PFRuleViewItem ruleItem = (PFRuleViewItem) getAdapter().getItem((int) id);
                    // Active rules are silently left out and are not passed on for deletion.
                    if (!ruleItem.isActive()) {
                        long pfRuleId = ruleItem.getRuleId();
                        ruleIds.add(pfRuleId);
                    }
                } catch (Exception e) {
                    // A failing item is logged and skipped; the rest still go through.
                    e.printStackTrace();
                }
            }

            // The list is unboxed into a primitive array. It is empty when every selected rule was
            // active, and onDelete is still called with it.
            long[] preparedArray = new long[ruleIds.size()];
            for (int i = 0; i < preparedArray.length; i++) {
                preparedArray[i] = ruleIds.get(i);
            }

            selectionListener.onDelete(preparedArray);
        }
    }

    @Override
    protected void initFabs() {
        super.initFabs();
        // Clicking the FAB opens the editor for a new rule.
        revealFab();
        if (getFab() != null) {
            getFab().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionListener.onSelectionCleared();
                }
            });
        }
    }

    @Override
    public int getSelectionMenuId() {
        return R.menu.pfrules_contextual_menu;
    }

    @Override
    public int getTitleRes() {
        return R.string.port_forwarding;
    }

    @Override
    public int getIconRes() {
        return R.drawable.menu_portforward;
    }

    @Override
    public void setSearchMode(boolean hasHosts) {
        // Closing the search passes false; the FAB and empty text still follow the stored hosts.
        hasHosts = hasHosts || !AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().isEmpty();
        super.setSearchMode(hasHosts);
        if (getFab() != null) {
            // Without hosts the FAB stays revealed but disabled.
            getFab().setEnabled(hasHosts);
        }
    }
}
