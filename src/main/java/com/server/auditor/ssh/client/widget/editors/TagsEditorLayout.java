/*
 * Edits a host's tags as chips in a completion field. Tapping the row, the chooser button or the
 * chip field opens a tag selection dialog seeded with the current chips. The selected tags replace
 * both the chips and the tags list of the edit model. getTagsList reads the chips back for saving,
 * and the static getTagsForConnection loads a host's stored tags from the database.
 * setFragmentManager and setHostEditModel must be called before any tap.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.fragments.editors.base.ConfigEditModel;
import com.server.auditor.ssh.client.fragments.editors.pickers.TagsSelectionDialog;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.widget.TagChipsCompletionView;
import com.server.auditor.ssh.client.widget.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagsEditorLayout extends LinearLayout {
    private Context context;
    private LinearLayout rootLayout;
    private ImageButton tagChooserButton;
    private TagChipsCompletionView tagsView;
    private FragmentManager fragmentManager;
    private ConfigEditModel hostEditModel;

    public TagsEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public TagsEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public TagsEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The inflate call returns this view itself, so the listener set on rootLayout makes a tap
        // anywhere on the row open the chooser.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.tags_editor_item_layout, this);
        tagChooserButton = (ImageButton) rootLayout.findViewById(R.id.tag_chooser_image_button);
        tagsView = (TagChipsCompletionView) rootLayout.findViewById(R.id.tags_chips_multi_auto_complete);

        TagsClickListener clickListener = new TagsClickListener();
        rootLayout.setOnClickListener(clickListener);
        tagChooserButton.setOnClickListener(clickListener);
        tagsView.setOnClickListener(clickListener);
        tagsView.allowCollapse(false);
        tagsView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        tagsView.setTextColor(tagsView.getHintTextColors().getDefaultColor());
    }

    public void setFragmentManager(FragmentManager fragmentManager){
        this.fragmentManager = fragmentManager;
    }

    public void setHostEditModel(ConfigEditModel configEditModel){
        this.hostEditModel = configEditModel;
    }

    public void replaceTagChips(List<TagDBModel> tagModels){
        List selectedTagsObjects = new ArrayList();
        // The removals walk a copy of the current chips, so they do not change the collection
        // being iterated.
        selectedTagsObjects.addAll(tagsView.getObjects());

        for (Object selectedTag : selectedTagsObjects) {
            tagsView.removeObject(selectedTag);
        }

        // A null list just leaves the field empty. A tag that fails to add is logged and skipped,
        // so the remaining tags are still added.
        if (tagModels != null) {
            for (TagDBModel tagModel : tagModels) {
                try {
                    tagsView.addObject(tagModel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public List<TagDBModel> getTagsList() {
        // Commits any pending auto-completion before the chips are read.
        tagsView.performCompletion();
        List tagsObjects = tagsView.getObjects();
        List<TagDBModel> tagList = new ArrayList();
        if (tagsObjects != null) {
            for (Object obj : tagsObjects) {
                // Every chip is cast to TagDBModel; a chip titled "default_empty_tag" is left out
                // of the result.
                TagDBModel tagDBModel = (TagDBModel) obj;
                if (!tagDBModel.getTitle().equals("default_empty_tag"))
                    tagList.add((TagDBModel)obj);
            }
        }
        return tagList;
    }

    private void openTagChooser() {
        TagsSelectionDialog tagsSelectionDialog = new TagsSelectionDialog();
        TagsSelectionDialog.TagsSelectionListener callback = new TagsSelectionDialog.TagsSelectionListener() {
            @Override
            public void onTagsSelected(List<TagDBModel> allTags) {
                // Only tags the dialog marks as selected are kept, and they replace both the
                // model's list and the chips.
                List<TagDBModel> selectedTags = new ArrayList<>();
                for(TagDBModel tag : allTags){
                    if(tag.isSelected())
                        selectedTags.add(tag);
                }

                setTags(selectedTags);
            }

            @Override
            public void onTagsRemoved(List<TagDBModel> deletedTags) {
                // Deleted tags are dropped from the edit model's list only; the chips are left as
                // they are.
                hostEditModel.tags.removeAll(deletedTags);
            }
        };

        // The dialog is seeded with the tags currently shown as chips.
        List<TagDBModel> tagList = new ArrayList<>();
        for (Object selectedTag : tagsView.getObjects()) {
            tagList.add((TagDBModel) selectedTag);
        }

        tagsSelectionDialog.setup(callback, tagList);
        tagsSelectionDialog.show(fragmentManager);
    }

    // Loads the tags linked to the host, skipping links with status 2
    public static List<TagDBModel> getTagsForConnection(Connection connection){
        // Example: a connection whose item id is 42 gives "host_id=42 AND status!=2"; the id is
        // placed into the clause as formatted text.
        String whereClause = String.format(
                "%s=%s AND %s!=%s",
                "host_id",
                connection.getItemId(),
                "status",
                2
        );

        List<TagHostDBModel> tagHostDBModels =
                AdapterRegistry.getInstance().getTagHostDBAdapter().getItemList(whereClause);

        List<TagDBModel> tagDBModelList = new ArrayList<>();
        // Each link is resolved to its tag by local id, then the list is sorted by the tag model's
        // natural ordering; no links give an empty list.
        for (TagHostDBModel tagHostDBModel : tagHostDBModels) {
            TagDBModel tagDBModel =
                    AdapterRegistry.getInstance().getTagDBAdapter().getItemByLocalId(tagHostDBModel.getTagId());
            tagDBModelList.add(tagDBModel);
        }
        Collections.sort(tagDBModelList);
        return tagDBModelList;
    }

    public void setTags(List<TagDBModel> tagList){
        // The model keeps the passed list itself rather than a copy, so later removals in
        // onTagsRemoved act on that same list.
        hostEditModel.tags = tagList;
        replaceTagChips(tagList);
    }

    private class TagsClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            openTagChooser();
        }
    }
}
