/*
 * Merges tags from the sync server into the local tag table and deletes tags the server removed.
 * The first sync matches by label, so a tag created before signing in is linked to its server id
 * instead of duplicated. Later syncs overwrite the row found by local id, or by server id when no
 * local id is given.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagFullData;

public class BulkMergeTags extends BulkDataMergeService<TagFullData> {
    private TagDBAdapter mTagDBAdapter;

    public BulkMergeTags() {
        super();
        mTagDBAdapter = AdapterRegistry.getInstance().getTagDBAdapter();
    }

    @Override
    public void mergeFirstTime(TagFullData tagFullData) {
        if (tagFullData != null) {
            TagDBModel dbItem = mTagDBAdapter.getDBItemByLabel(tagFullData.getLabel());
            TagDBModel apiModel = new TagDBModel(tagFullData.getLabel(), tagFullData.getUpdatedAt(), tagFullData.getId(), 0);
            if (dbItem == null) {
                mTagDBAdapter.add(apiModel);
            } else {
                // getTitle() must be non-null here. When the titles differ, nothing is written and
                // the server tag is not stored in this pass.
                if (dbItem.getTitle().equals(apiModel.getTitle())) {
                    dbItem.setIdOnServer(tagFullData.getId());
                    dbItem.setStatus(0);
                    dbItem.setUpdatedAtTime(tagFullData.getUpdatedAt());
                    // Reuses the local row so its local id stays the same; only the server id,
                    // status and update time change.
                    mTagDBAdapter.editByLocalId((int) dbItem.getIdInDatabase(), dbItem);
                }
            }
        }
    }

    @Override
    public void mergeDefaultTime(TagFullData tagFullData) {
        if (tagFullData != null) {
            TagDBModel apiModel = new TagDBModel(tagFullData.getLabel(), tagFullData.getUpdatedAt(), tagFullData.getId(), 0);
            TagDBAdapter tagDBAdapter = AdapterRegistry.getInstance().getTagDBAdapter();
            if (tagFullData.getLocalId() == null) {
                tagDBAdapter.editByRemoteId(tagFullData.getId(), apiModel);
            } else {
                apiModel.setIdInDatabase(tagFullData.getLocalId());
                tagDBAdapter.editByLocalId(tagFullData.getLocalId().intValue(), apiModel);
            }
        }
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        // Each entry in deleteSet.tags is a server id; a null deleteSet or list throws.
        for (Long aLong : deleteSet.tags) {
            mTagDBAdapter.removeItemByRemoteId(aLong);
        }
    }
}
