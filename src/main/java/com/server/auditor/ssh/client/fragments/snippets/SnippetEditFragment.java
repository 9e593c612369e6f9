/*
 * Provides a form for creating a new snippet or editing an existing one, with a title field and a
 * script field. newInstance puts the existing model into the arguments, and onCreate reads it
 * back, so a null snippet means create mode. On save the script is checked for emptiness and a
 * model is built from the fields. It is then posted or put through the snippet API adapter. After
 * that the screen is popped, a full sync is started and a SnippetSelectedEvent carrying the saved
 * snippet goes out on the event bus.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.fragments.editors.base.BaseEditorMenuFragment;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.util.EventBusHolder;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

public class SnippetEditFragment extends BaseEditorMenuFragment implements TitleIconProvider {
    private static final String BUNDLE_SNIPPET_KEY = "bundle_snippet_key";


    private EditText titleInput;
    private MaterialEditText scriptInput;

    private MaterialEditTextValidator validator;

    private SnippetDBModel snippet;

    /**
     * A null snippet leaves the fragment without arguments, which onCreate and getTitleRes read as
     * create mode.
     */
    public static SnippetEditFragment newInstance(@Nullable SnippetDBModel snippet) {
        SnippetEditFragment fragment = new SnippetEditFragment();
        if (snippet != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(BUNDLE_SNIPPET_KEY, snippet);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            snippet = getArguments().getParcelable(BUNDLE_SNIPPET_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The analytics screen name is the localized title, so it reads "new" or "edit" depending
        // on whether a snippet was passed in.
        AnalyticsTracker.getInstance().sendScreen(getResources().getString(getTitleRes()));
        View layout = inflater.inflate(R.layout.snippet_edit_fragment, container, false);

        titleInput = (EditText) layout.findViewById(R.id.editForTitleOfSnippet);
        scriptInput = (MaterialEditText) layout.findViewById(R.id.editForSnippetScript);

        initValidator();
        // Filled once per view; view state restored for a recreated view comes after this, so
        // unsaved typing is kept.
        fillFields();

        return wrapContentView(layout);
    }

    private void fillFields() {
        if (snippet != null) {
            titleInput.setText(snippet.getTitle());
            scriptInput.setText(snippet.getExpression());
        }
    }

    private void initValidator() {
        // The validator is bound to the script field, so any error text shows there and not under
        // the title.
        validator = new MaterialEditTextValidator(scriptInput);
    }

    private boolean isTitleValid() {
        // Despite the name, this checks the script text. An empty script fails and shows the
        // required_field error, while an empty title is accepted.
        return validator.validateResource(R.string.required_field,
                new Validator<String>() {
                    @Override
                    public boolean isValid(String script) {
                        return !TextUtils.isEmpty(script);
                    }
                });
    }

    private SnippetDBModel buildSnippet() {
        SnippetDBModel snippetDBModel = new SnippetDBModel(titleInput.getText().toString(), scriptInput.getText().toString());

        // When editing, the server id, update time and database id are copied from the loaded
        // snippet so the put targets the same record; a new snippet gets none of them.
        if (snippet != null) {
            snippetDBModel.setIdOnServer(snippet.getIdOnServer());
            snippetDBModel.setUpdatedAtTime(snippet.getUpdatedAtTime());
            snippetDBModel.setIdInDatabase(snippet.getIdInDatabase());
        }

        return snippetDBModel;
    }

    @Override
    protected void onSave() {
        if (isTitleValid()) {
            SnippetDBModel snippetDBModel = buildSnippet();

            // Create mode posts a new item; edit mode puts over the existing one.
            if (snippet == null) {
                AdapterRegistry.getInstance().getSnippetApiAdapter().postItem(snippetDBModel);
            } else {
                AdapterRegistry.getInstance().getSnippetApiAdapter().putItem(snippetDBModel);
            }

            // The back stack is popped before the sync starts and before the event is posted, so
            // the saved snippet reaches listeners after this form has closed.
            getFragmentManager().popBackStack();
            AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();

            SnippetItem snippetItem = new SnippetItem(snippetDBModel);
            EventBusHolder.getEventBus().post(new SnippetSelectedEvent(snippetItem));
        }
    }

    @Override
    public int getTitleRes() {
        return snippet == null ? R.string.snippet_new : R.string.snippet_edit;
    }

    @Override
    public int getIconRes() {
        // Zero means this screen supplies no title icon.
        return 0;
    }
}
