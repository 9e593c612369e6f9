/*
 * Lets the user attach or detach a startup snippet for a connection, and is shown only when the
 * session is logged in with sync enabled. Tapping the row or the attach button opens a snippet
 * picker. The pick is written into the connection properties, shown as text, and the attach and
 * detach buttons flip. Detach clears the snippet and, when a group is set, shows the group's
 * resolved snippet as a hint instead. setConfig and setFragmentManagerAndGroup must be called
 * before the user interacts.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.editors.pickers.BasePickerFragment;
import com.server.auditor.ssh.client.fragments.editors.pickers.SnippetSelectionDialog;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.animation.FlipAnimation;
import com.server.auditor.ssh.client.util.groups.GroupSshPropertiesResolver;

import java.util.List;

public class SnippetEditorLayout extends LinearLayout {
    private final Context context;
    private LinearLayout rootLayout;
    private ConnectionProperties connectionProperties;
    private LinearLayout snippetLayout;
    private TextView snippetTextView;
    private RelativeLayout flipAnimationLayout;
    private ImageButton attachButton;
    private ImageButton detachButton;
    private FragmentManager fragmentManager;
    private GroupDBModel groupModel;

    public SnippetEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public SnippetEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public SnippetEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as root attaches the children to this view and returns this view, so
        // rootLayout is the widget itself and the visibility set below shows or hides the whole
        // row.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.snippet_editor_item_layout, this);
        // When the row is GONE, the click listeners below are still attached.
        if (SessionStorage.getInstance().isLoggedIn() && SessionStorage.getInstance().isSyncEnabled())
            rootLayout.setVisibility(View.VISIBLE);
        else {
            rootLayout.setVisibility(View.GONE);
        }

        snippetLayout = (LinearLayout) rootLayout.findViewById(R.id.ssh_snippet_layout);
        snippetTextView = (TextView) rootLayout.findViewById(R.id.ssh_snippet_text_view);
        flipAnimationLayout = (RelativeLayout) rootLayout.findViewById(R.id.ssh_flip_animation_snippet_layout);
        attachButton = (ImageButton) rootLayout.findViewById(R.id.ssh_attach_snippet_button);
        detachButton = (ImageButton) rootLayout.findViewById(R.id.ssh_detach_snippet_button);

        SnippetClickListener clickListener = new SnippetClickListener();

        snippetLayout.setOnClickListener(clickListener);
        attachButton.setOnClickListener(clickListener);
        detachButton.setOnClickListener(clickListener);
    }

    public void setFragmentManagerAndGroup(FragmentManager fragmentManager, GroupDBModel groupDBModel) {
        this.fragmentManager = fragmentManager;
        this.groupModel = groupDBModel;
    }

    public <T extends ConnectionProperties> void setConfig(T connectionConfig) {
        this.connectionProperties = connectionConfig;
    }

    // Shows the snippet inherited from the group once the own one is detached
    private void loadGroupStartupSnippet(){
        // Requires groupModel; the only caller runs this after a null check.
        SnippetItem snippetItem =
                GroupSshPropertiesResolver.resolveSshProperties(groupModel.getIdInDatabase()).getSnippet();
        setMergeStartupSnippet(snippetItem);
    }

    public void setMergeStartupSnippet(SnippetItem snippetItem){
        // The condition reduces to the connection having no snippet of its own, so a group snippet
        // appears as a hint only when nothing is attached directly.
        if (!(connectionProperties.getSnippet() != null || (connectionProperties != null && connectionProperties.getSnippet() != null)))
            setStartupSnippet(snippetItem, true, false);
    }

    protected void openSnippetChooser() {
        // The full snippet list is read from the database each time the chooser opens.
        List<SnippetItem> snippetItemList = AdapterRegistry.getInstance().getSnippetDBAdapter().getAllSnippetItems();
        SnippetSelectionDialog snippetSelectionDialog = new SnippetSelectionDialog();
        snippetSelectionDialog.setItems(snippetItemList);

        BasePickerFragment.ItemCallback<SnippetItem> callback = new BasePickerFragment.ItemCallback<SnippetItem>() {
            @Override
            public void onItemPicked(SnippetItem pickedItem) {
                // A null pick leaves the current snippet unchanged; a real pick is stored on the
                // connection and the buttons flip with animation.
                if (pickedItem != null) {
                    setStartupSnippet(pickedItem, false, true);
                }
            }
        };

        snippetSelectionDialog.setCallback(callback);
        snippetSelectionDialog.show(fragmentManager);
    }

    // With hintOnly an existing snippet is only shown as a hint and not stored
    public void setStartupSnippet(SnippetItem snippetItem, boolean hintOnly, boolean needAnimate) {
        // A hint for a non-null item changes neither the text, the stored snippet nor the buttons.
        // A hint call with null falls through to the else branch and clears the hint and text
        // without storing anything.
        if (hintOnly && snippetItem != null) {
            snippetTextView.setHint(snippetItem.getDisplayTitle());
        } else {
            snippetTextView.setHint("");
            if(!hintOnly) {
                connectionProperties.setSnippet(snippetItem);
            }
            if (snippetItem != null) {
                snippetTextView.setText(snippetItem.getDisplayTitle());
                snippetTextView.setTag(snippetItem);
            } else {
                snippetTextView.setText("");
            }

            // Example: detach calls this with null, false, true, which clears the hint and text,
            // stores null and flips the buttons back toward attach.
            animateButtons(snippetItem, needAnimate);
        }
    }

    private void animateButtons(SnippetItem snippetItem, boolean needAnimate){
        if (needAnimate) {
            FlipAnimation animation = new FlipAnimation(attachButton, detachButton);
            // The flip runs from attach to detach by default; swapping the views reverses it when
            // the snippet is removed.
            if (snippetItem == null) {
                animation.swapViews();
            }

            flipAnimationLayout.startAnimation(animation);
        } else {
            // Without animation only a present snippet switches the buttons to detach; a null one
            // leaves their visibility as it is.
            if (snippetItem != null) {
                attachButton.setVisibility(View.GONE);
                detachButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private class SnippetClickListener implements OnClickListener{
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ssh_snippet_layout:
                case R.id.ssh_attach_snippet_button:
                    openSnippetChooser();
                    break;

                case R.id.ssh_detach_snippet_button:
                    // The own snippet is cleared first so that setMergeStartupSnippet finds none
                    // and can show the group's snippet as a hint.
                    setStartupSnippet(null, false, true);
                    if (groupModel != null) {
                        loadGroupStartupSnippet();
                    }
                    break;
            }
        }
    }
}
