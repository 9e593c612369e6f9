/*
 * Tag field built on TokenCompleteTextView: each token is drawn from the tag_chip layout showing
 * the tag's title, and completed text becomes a new TagDBModel.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.TagDBModel;

/**
 * Shows a host's tags as chips; typed text becomes a new tag of that title.
 */
public class TagChipsCompletionView extends TokenCompleteTextView {

    public TagChipsCompletionView(Context context) {
        super(context);
    }

    public TagChipsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagChipsCompletionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View getViewForObject(Object object) {
        // Inflated with a null parent, so the layout-params attributes of tag_chip's root are not
        // applied; the base class measures the view and draws it into a bitmap.
        TextView chip = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.tag_chip, null, false);
        // The cast assumes every object in the field is a TagDBModel, so anything passed to
        // addObject must be one too.
        chip.setText(((TagDBModel) object).getTitle());
        return chip;
    }

    @Override
    protected Object defaultObject(String completionText) {
        // Receives text the base class has already trimmed and skipped when empty, so every new
        // tag gets a non-empty title.
        return new TagDBModel(completionText);
    }
}
