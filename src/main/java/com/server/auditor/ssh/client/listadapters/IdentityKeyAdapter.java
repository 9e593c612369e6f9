/*
 * Fills shared list rows for a mixed list of identities and key groups, picking text, footer and
 * icon by the runtime type of each item. It relies on the base adapter to inflate and tag each
 * row, then overwrites the holder's fields in getHolder; getStableId returns the same id that
 * getHolder stores in the holder, so row ids and holder ids agree.
 */
package com.server.auditor.ssh.client.listadapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.keymanager.KeyGroupModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.holders.ListItemBase;

import java.util.Locale;

public class IdentityKeyAdapter extends ItemListAdapter<Object> {
    private String identityFooter;
    private String keyFooter;

    public IdentityKeyAdapter(Context context) {
        super(context);

        // Both footer templates are read once here and later passed to String.format,
        // identityFooter with two arguments and keyFooter with one.
        identityFooter = context.getResources().getString(R.string.identity_footer);
        keyFooter = context.getResources().getString(R.string.key_footer);
    }

    @Override
    protected ListItemBase getHolder(int position, View view) {
        Object object = getItem(position);
        ListItemBase itemHolder = super.getHolder(position, view);

        if (object instanceof Identity) {
            itemHolder.itemId = ((Identity) object).getId();
            String label = ((Identity) object).getTitle();
            String username = ((Identity) object).getUsername();
            // An identity whose title is null or empty is shown by its username instead.
            if (TextUtils.isEmpty(label)) {
                itemHolder.name.setText(username);
            } else {
                itemHolder.name.setText(label);
            }

            itemHolder.description.setText(String.format(identityFooter,
                    username, ((Identity) object).getType().toString().toLowerCase(Locale.getDefault())));
            itemHolder.icon.setImageResource(R.drawable.ic_identity_circle);
        } else if (object instanceof KeyGroupModel) {
            // Key groups use their sort index as the id, matching getStableId below.
            itemHolder.itemId = ((KeyGroupModel) object).getSortIndex();
            String label = ((KeyGroupModel) object).getLabel();
            itemHolder.name.setText(label);

            itemHolder.description.setText(String.format(keyFooter, ((KeyGroupModel) object).getKeyType()));
            itemHolder.icon.setImageResource(R.drawable.ic_key_circle);
        }
        return itemHolder;
    }

    @Override
    protected long getStableId(Object item) {
        if (item instanceof KeyGroupModel) {
            return ((KeyGroupModel) item).getSortIndex();
        } else if (item instanceof Identity) {
            return ((Identity) item).getId();
        }
        // Any other item type falls back to the base id of 0.
        return super.getStableId(item);
    }
}
