/*
 * Builds a suggestion row whose label is fixed at construction, with the command prefix
 * highlighted and the rest of the text in italics. Choosing the row yields only the prefix as its
 * command.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.item;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.server.auditor.ssh.client.icons.ConnectionIcon;
import com.server.auditor.ssh.client.util.SpanHighlighter;
import com.server.auditor.ssh.client.models.connections.Connection;

class SpannableSuggestionItem extends ConnectionListItem {

    private final String prefix;

    //text after the prefix is shown in italics, the prefix is highlighted
    public SpannableSuggestionItem(final String title, final int sectionId, final String prefix) {
        super(sectionId, "");
        Spannable spannable = new SpannableString(title);
        // The italic span runs from the end of the prefix to the end of the title, and only when
        // the title starts with that prefix. For "ssh [user@]host[:port]" with prefix "ssh ", it
        // covers indexes 4 to 22.
        if (title.startsWith(prefix)) {
            spannable.setSpan(new StyleSpan(Typeface.ITALIC), prefix.length(), title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setLabel(SpanHighlighter.highlight(new String[]{prefix}, "", 1, spannable));
        this.prefix = prefix;
    }

    @Nullable
    @Override
    public ConnectionIcon getIcon() {
        return null;
    }

    @Nullable
    @Override
    public Connection getConnection() {
        return null;
    }

    @NonNull
    @Override
    public String getCommand() {
        return prefix;
    }

    @NonNull
    @Override
    public CharSequence getDescription(final String[] keywords, final boolean isFilterEnabled) {
        return "";
    }

    @NonNull
    @Override
    public CharSequence getTitle(final String[] keywords) {
        // Search keywords are ignored; the highlight set at construction stays.
        return getLabel();
    }

    @Override
    public long getStableId() {
        return getLabel().hashCode();
    }

    @Override
    public boolean matches(final String pattern) {
        // Always true, so the row survives any filter pass.
        return true;
    }
}
