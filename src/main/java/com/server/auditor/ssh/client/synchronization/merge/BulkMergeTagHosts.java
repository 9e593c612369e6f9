/*
 * Stores server tag-to-host links in the local join table and deletes links the server removed.
 * The server refers to hosts and tags by server id, so each link is translated to the local ids of
 * both rows before it is written. The first and later syncs share that path.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostFullData;

public class BulkMergeTagHosts extends BulkDataMergeService<TagHostFullData> {
    private TagHostDBAdapter mTagHostDBAdapter;

    public BulkMergeTagHosts() {
        mTagHostDBAdapter = AdapterRegistry.getInstance().getTagHostDBAdapter();
    }

    @Override
    public void mergeFirstTime(TagHostFullData tagHostFullData) {
        // The first sync uses the same lookup-and-overwrite path as later ones, with no label
        // matching.
        mergeDefaultTime(tagHostFullData);
    }

    @Override
    public void mergeDefaultTime(TagHostFullData tagHostFullData) {
        if (tagHostFullData != null) {
            int hostId = tagHostFullData.getHostId();
            int tagId = tagHostFullData.getTagId();
            HostDBModel host = AdapterRegistry.getInstance().getHostsDBAdapter().getItemByRemoteId(hostId);
            TagDBModel tag = AdapterRegistry.getInstance().getTagDBAdapter().getItemByRemoteId(tagId);
            // If either the host or the tag is not yet stored locally, the link is dropped without
            // error, so hosts and tags must be merged before their links.
            if (host != null && tag != null) {
                // The model holds local database ids for the tag and the host but the server id
                // for the link itself, with status 0.
                TagHostDBModel apiModel = new TagHostDBModel(tag.getIdInDatabase(), host.getIdInDatabase(), tagHostFullData.getId(),
                        tagHostFullData.getUpdatedAt(), 0);
                TagHostDBAdapter tagHostDBAdapter = AdapterRegistry.getInstance().getTagHostDBAdapter();
                if (tagHostFullData.getLocalId() == null) {
                    tagHostDBAdapter.editByRemoteId(tagHostFullData.getId(), apiModel);
                } else {
                    apiModel.setIdInDatabase(tagHostFullData.getLocalId());
                    tagHostDBAdapter.editByLocalId(tagHostFullData.getLocalId().intValue(), apiModel);
                }
            }
        }
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        // Each entry in deleteSet.tagHosts is a server id; a null deleteSet or list throws.
        for (Long aLong : deleteSet.tagHosts) {
            mTagHostDBAdapter.removeItemByRemoteId(aLong);
        }
    }
}
