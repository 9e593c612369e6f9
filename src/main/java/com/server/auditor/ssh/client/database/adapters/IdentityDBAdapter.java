/*
 * Maps identity rows to IdentityDBModel and turns them into Identity objects for lists and single
 * lookups; the queries combine the status and is_visible columns so that only shown rows not
 * deleted count.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.models.Identity;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the identity table. Only visible identities are listed; the others belong to a
 * single config.
 */
public class IdentityDBAdapter extends DbAdapterAbstract<IdentityDBModel> {

    public IdentityDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "identity";
    }

    @Override
    public IdentityDBModel createItemFromCursor(Cursor cursor) {
        return new IdentityDBModel(cursor);
    }

    @Override
    public IdentityDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new IdentityDBModel(cursor);
    }

    /**
     * The visible identities not deleted, with their keys.
     */
    public List<Identity> getItemsForBaseAdapter() {
        List<Identity> identities = new ArrayList<>();
        // Both values are bound as text: status must not be 2 and is_visible must be 1.
        for (IdentityDBModel model : getItemList("status!=? AND is_visible=?", new String[]{"2", "1"})) {
            identities.add(model.convertToIdentity());
        }
        return identities;
    }

    public Identity getApplicationModel(long localId) {
        IdentityDBModel model = getItemByLocalId(localId);
        // No row with this id gives null rather than an empty identity.
        return model == null ? null : model.convertToIdentity();
    }

    /**
     * True when another visible identity not deleted has the same title.
     */
    public boolean checkOnRepeatInNotDeletedItems(IdentityDBModel identity) {
        // The identity's own row is excluded by _id, so saving an identity with its unchanged
        // title does not match itself.
        return !getItemList("title=? AND status!=? AND is_visible=? AND _id!=?",
                new String[]{String.valueOf(identity.getTitle()), "2", "1",
                        String.valueOf(identity.getIdInDatabase())}).isEmpty();
    }
}
