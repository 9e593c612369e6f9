/*
 * Represents a fixed suggestion row with an icon and no connection. Its title is shown
 * unhighlighted and its description is always empty. Choosing it yields the stored command.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.item;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.server.auditor.ssh.client.icons.ConnectionIcon;
import com.server.auditor.ssh.client.models.connections.Connection;

public class IconSuggestionItem extends ConnectionListItem {

    private final int iconRes;
    private final String command;

    public IconSuggestionItem(final String title, final int iconRes,
                              final Integer sectionTitleId, final String command) {
        super(sectionTitleId, title);
        this.iconRes = iconRes;
        this.command = command;
    }

    @Nullable
    @Override
    public ConnectionIcon getIcon() {
        // Builds a new icon on every call, passing the same resource id as both constructor
        // arguments.
        return new ConnectionIcon(iconRes, iconRes);
    }

    @Nullable
    @Override
    public Connection getConnection() {
        return null;
    }

    @NonNull
    @Override
    public String getCommand() {
        return command;
    }

    @NonNull
    @Override
    public CharSequence getDescription(final String[] keywords, final boolean isFilterEnabled) {
        return "";
    }

    @NonNull
    @Override
    public CharSequence getTitle(final String[] keywords) {
        return getLabel();
    }

    @Override
    public long getStableId() {
        // Derived from the title alone, so rows with equal titles share an id.
        return getLabel().hashCode();
    }

    @Override
    public boolean matches(final String pattern) {
        // Always true, so every filter pass keeps this row.
        return true;
    }
}
