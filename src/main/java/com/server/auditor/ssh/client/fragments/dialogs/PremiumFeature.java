/*
 * Immutable description of one feature row, built from Android resource ids. The text getters
 * resolve their ids through the application context on every call. The id getters return the raw
 * numbers for callers that need them.
 */
package com.server.auditor.ssh.client.fragments.dialogs;

import com.server.auditor.ssh.client.app.TermiusApplication;

/**
 * One row of the purchase dialog's feature list: icon, title, subtitle, the text shown when the
 * row is expanded and an optional screenshot (-1 when there is none).
 */
public class PremiumFeature {

    /**
     * Icon of the row, unlike imageId, which is the optional screenshot.
     */
    private final int imageResId;
    private final int titleId;
    private final int subtitleId;
    private final int childTextId;
    /**
     * -1 marks a row with no screenshot, so a caller has to compare against -1 before using it as
     * a resource.
     */
    private final int imageId;

    public PremiumFeature(int imageResId, int titleId, int subtitleId, int childTextId) {
        // Four-argument form for rows without a screenshot; it stores -1 as imageId.
        this(imageResId, titleId, subtitleId, childTextId, -1);
    }

    public PremiumFeature(int imageResId, int titleId, int subtitleId, int childTextId, int imageId) {
        this.imageResId = imageResId;
        this.titleId = titleId;
        this.subtitleId = subtitleId;
        this.childTextId = childTextId;
        this.imageId = imageId;
    }

    public int getTitleId() {
        return titleId;
    }

    public String getTitle() {
        // Resolved through the application-wide context, so a row can be read without an Activity.
        return TermiusApplication.getAppContext().getString(titleId);
    }

    public String getSubtitle() {
        return TermiusApplication.getAppContext().getString(subtitleId);
    }

    public String getChildText() {
        return TermiusApplication.getAppContext().getString(childTextId);
    }

    public int getImageResId() {
        return imageResId;
    }

    public int getImageId() {
        return imageId;
    }
}
