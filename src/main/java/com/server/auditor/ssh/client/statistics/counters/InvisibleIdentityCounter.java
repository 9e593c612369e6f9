/*
 * Counts identities in the identity adapter's getItemListWhichNotDeleted list whose isVisible is
 * false. VisibleIdentityCounter counts the rest, so the two split one list between them.
 */
package com.server.auditor.ssh.client.statistics.counters;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;

import java.util.ArrayList;
import java.util.List;

public class InvisibleIdentityCounter implements ObjectCounter {
    @Override
    public String getLabel() {
        return "Identities (Invisible)";
    }

    @Override
    public long getCount() {
        List<IdentityDBModel> identityList = AdapterRegistry.getInstance().getIdentityDBAdapter().getItemListWhichNotDeleted();
        // Matching identities are collected only so that the list's size can be returned; nothing
        // else reads this list.
        List<IdentityDBModel> filteredList = new ArrayList<>();
        for (IdentityDBModel identityDBModel : identityList) {
            if (!identityDBModel.isVisible()) {
                filteredList.add(identityDBModel);
            }
        }
        return filteredList.size();
    }
}
