/*
 * Sets up the ApiAdapterAbstract base for tag-host links, with a converter that reduces a link row
 * to its two references.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostWithForeign;

public class TagHostApiAdapter extends ApiAdapterAbstract<TagHostDBModel, TagHostWithForeign> {

    public TagHostApiAdapter(final TagHostDBAdapter dbAdapter) {
        setDBAdapter(dbAdapter);
        setToApiConverter(new ConverterToApi<TagHostDBModel, TagHostWithForeign>() {
            @Override
            public TagHostWithForeign toApiModel(TagHostDBModel model) {
                // Only the tag id and the host id are sent; the link has no other data of its own
                // here.
                return new TagHostWithForeign(model.getTagId(), model.getHostId());
            }
        });
    }
}
