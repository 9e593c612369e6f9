/*
 * Makes a host's tag links in the tag-host table match tagList. It first sets status 2 on every
 * link of the host. It then walks the list, inserting tags that are not stored yet and reusing or
 * creating a link for each tag.
 */
package com.server.auditor.ssh.client.hostops;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.TagHostApiAdapter;

import java.util.List;

public class TagManager {

    public static void assignTags(long hostId, List<TagDBModel> tagList) {
        // A host id of -1 means there is nothing to link, so nothing is written.
        if (hostId == -1)
            return;

        TagDBAdapter tagDBAdapter = AdapterRegistry.getInstance().getTagDBAdapter();
        TagHostDBAdapter tagHostDBAdapter = AdapterRegistry.getInstance().getTagHostDBAdapter();
        TagHostApiAdapter apiAdapter = AdapterRegistry.getInstance().getTagHostApiAdapter();

        // Sets status 2 on every link of this host. Links for tags missing from tagList are not
        // touched again, so they keep that status.
        tagHostDBAdapter.setStatus(
                String.format("%s=%s", "host_id", hostId),
                2);

        for (TagDBModel tag : tagList) {
            // Unsaved tags get stored first, because the link needs their local id.
            if (tag.getIdInDatabase() <= 0) {
                long newTagId = tagDBAdapter.add(tag);
                tag.setIdInDatabase(newTagId);
            }

            TagHostDBModel existsTagHostModel = tagHostDBAdapter.getItem(String.format("%s=%s AND %s=%s",
                    "host_id", hostId,
                    "tag_id", tag.getIdInDatabase()));
            if (existsTagHostModel != null) {
                // A link that already has a server id gets status 0 again through a local edit.
                // Existing links without a server id are passed to the API put, and tags with no
                // link get a new link posted.
                if (existsTagHostModel.getIdOnServer() > 0) {
                    existsTagHostModel.setStatus(0);
                    tagHostDBAdapter.editByLocalId((int) existsTagHostModel.getIdInDatabase(), existsTagHostModel);
                } else {
                    apiAdapter.putItem(existsTagHostModel);
                }
            } else {
                TagHostDBModel newTagHostModel = new TagHostDBModel(tag.getIdInDatabase(), hostId);
                apiAdapter.postItem(newTagHostModel);
            }
        }
    }
}
