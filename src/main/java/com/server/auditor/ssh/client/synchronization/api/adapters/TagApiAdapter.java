/*
 * Sets up the ApiAdapterAbstract base for tags; the converter builds a Tag straight from the
 * database row.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.tag.Tag;

public class TagApiAdapter extends ApiAdapterAbstract<TagDBModel, Tag> {

    public TagApiAdapter(final TagDBAdapter dbAdapter) {
        setDBAdapter(dbAdapter);
        setToApiConverter(new ConverterToApi<TagDBModel, Tag>() {
            @Override
            public Tag toApiModel(TagDBModel model) {
                // Tag(TagDBModel) keeps only the title, as the label, and the update time.
                return new Tag(model);
            }
        });
    }
}
