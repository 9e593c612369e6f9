/*
 * Lets the user check, filter, delete and add tags, then reports the result to a listener. setup
 * must run before the dialog is shown, because it fills the tag list and sets the listener. Taps
 * and long presses change the TagDBModel objects in place through the TagAdapter, and deletions
 * are collected in removedTags. Only OK applies anything: the typed title is added or checked,
 * removed stored tags are deleted through the API adapter, and the listener hears of the removals
 * and then of the full list.
 */
package com.server.auditor.ssh.client.fragments.editors.pickers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.TagAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.util.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every stored tag with a check box: a tap checks or unchecks a tag, a long press deletes
 * it, and the text field filters the list; on OK a typed title that is not a tag yet becomes a new
 * checked tag.
 */
public class TagsSelectionDialog extends DialogFragment {

    /**
     * Holds the stored tags plus chosen tags that are not stored yet. It is given to the adapter,
     * whose objects have their selected flag flipped in place.
     */
    private final List<TagDBModel> tags = new ArrayList<>();
    /**
     * Tags removed by a long press are kept here until OK, and only stored ones are then deleted.
     * Cancel deletes nothing from the database.
     */
    private final List<TagDBModel> removedTags = new ArrayList<>();
    private TagsSelectionListener listener;
    private TagAdapter adapter;

    /**
     * The tags already chosen in the editor come back checked, including those not stored yet.
     */
    public void setup(TagsSelectionListener listener, List<TagDBModel> selectedTags) {
        this.listener = listener;
        tags.clear();
        // Selection is matched with contains, that is by TagDBModel's equals. The flag is set
        // again on every call.
        for (TagDBModel tag : AdapterRegistry.getInstance().getTagDBAdapter().getItemListWhichNotDeleted()) {
            tag.setSelected(selectedTags.contains(tag));
            tags.add(tag);
        }
        // Tags missing from the stored list are appended after the stored ones, so they sit at the
        // end of the list.
        for (TagDBModel tag : selectedTags) {
            if (!tags.contains(tag)) {
                tag.setSelected(true);
                tags.add(tag);
            }
        }
    }

    /**
     * The fixed tag lets the fragment manager find the dialog by that name.
     */
    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, "tags_selection_dialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.tags_selection_dialog, null);
        final EditText tagEditText = (EditText) view.findViewById(R.id.tag_edit_text);
        ListView listView = (ListView) view.findViewById(R.id.tags_list_view);
        adapter = new TagAdapter(getActivity(), tags, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is resolved through the adapter, which is the object the text
                // filter acts on.
                TagDBModel tag = (TagDBModel) adapter.getItem(position);
                tag.setSelected(!tag.isSelected());
                adapter.notifyDataSetChanged();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                TagDBModel tag = (TagDBModel) adapter.getItem(position);
                adapter.removeTag(tag);
                removedTags.add(tag);
                adapter.notifyDataSetChanged();
                // Returning true consumes the long press, so the click listener does not also
                // toggle the tag.
                return true;
            }
        });
        tagEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                // The list is filtered on each change. The same text is read again on OK as a
                // possible new tag.
                adapter.filterTags(text.toString());
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tags_selection_title)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applySelection(tagEditText.getText().toString().trim());
                    }
                })
                .create();
    }

    /**
     * Example: typing "web" while an equal tag is listed checks that listed tag. If no equal tag
     * is listed, a new unsaved TagDBModel is added to the adapter and checked. Empty text adds
     * nothing.
     */
    private void applySelection(String typedTitle) {
        if (!typedTitle.isEmpty()) {
            TagDBModel typedTag = new TagDBModel(typedTitle);
            int index = adapter.getAllTags().indexOf(typedTag);
            if (index == -1) {
                adapter.addTag(typedTag);
            } else {
                typedTag = adapter.getAllTags().get(index);
            }
            typedTag.setSelected(true);
        }
        // A removed tag with an id of 0 or below was never stored, so it is only left out of the
        // list.
        for (TagDBModel tag : removedTags) {
            if (tag.getIdInDatabase() > 0) {
                AdapterRegistry.getInstance().getTagApiAdapter().deleteItem(tag);
            }
        }
        // Removals are reported first, as a copy. Then onTagsSelected gets every listed tag,
        // checked or not, and the caller tells them apart by their flag.
        if (listener != null) {
            if (!removedTags.isEmpty()) {
                listener.onTagsRemoved(new ArrayList<>(removedTags));
            }
            listener.onTagsSelected(adapter.getAllTags());
        }
    }

    /**
     * Both callbacks fire only from OK.
     */
    public interface TagsSelectionListener {
        void onTagsSelected(List<TagDBModel> allTags);

        void onTagsRemoved(List<TagDBModel> deletedTags);
    }
}
