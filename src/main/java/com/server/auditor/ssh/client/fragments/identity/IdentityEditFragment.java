/*
 * Edits or creates one identity: a title field plus an IdentityEditorLayout for username, password
 * and SSH key. setIdentity is expected before the view is made, because onCreateView loads that
 * identity into the form and the local id decides between edit and create. On save the form is
 * validated, turned into an IdentityDBModel and checked against non-deleted identities for a
 * repeat. It is then stored through the API adapter, either at once or after the user confirms the
 * repeat dialog. Storing closes the screen, starts a full sync and posts an IdentitySavedEvent.
 */
package com.server.auditor.ssh.client.fragments.identity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.fragments.editors.base.BaseEditorMenuFragment;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.util.EventBusHolder;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.dialog.RepeatDialog;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;

public class IdentityEditFragment extends BaseEditorMenuFragment implements TitleIconProvider {

    private EditText nameEdit;
    private IdentityEditorLayout editorLayout;
    private Identity identity = new Identity();
    /**
     * -1 marks a new identity; any positive value is the local database id being edited.
     */
    private long identityLocalId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.create_identity, container, false);
        nameEdit = (EditText) view.findViewById(R.id.title_edit_text);
        editorLayout = (IdentityEditorLayout) view.findViewById(R.id.identity_editor_layout);
        editorLayout.setDependencies(getFragmentManager(), null);
        editorLayout.setFieldsSaveEnabled(true);
        // setIdentity may have replaced the default with null; in that case only the config
        // refresh in populateForm applies.
        if (identity != null) {
            editorLayout.setIdentity(identity);
        }
        // The form is filled only when the fragment is attached.
        updateForm();
        AnalyticsTracker.getInstance().sendScreen(getResources().getString(getTitleRes()));
        return wrapContentView(view);
    }

    public String getTitleText() {
        return nameEdit.getText().toString();
    }

    /**
     * Keeps the model title and the text field in step.
     */
    public void setTitleText(String title) {
        identity.setTitle(title);
        nameEdit.setText(title);
    }

    @Override
    public int getTitleRes() {
        return identityLocalId > 0 ? R.string.edit_ssh_identity : R.string.create_new_identity;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_menu_add_identity;
    }

    /**
     * Username and password come from the editor, and the title comes from the name field. For an
     * existing identity, the stored row supplies the server id and update time, and the local id
     * is reused, so the result replaces that row instead of adding one; that row must exist.
     * Building also hides the soft keyboard.
     */
    public IdentityDBModel buildIdentityModel() {
        IdentityDBModel item = new IdentityDBModel(editorLayout.getUsername(),
                editorLayout.getPassword(),
                getTitleText(),
                false);
        if (editorLayout.getIdentity().getSshKey() != null) {
            item.setSshKeyId(editorLayout.getIdentity().getSshKey().getIdInDatabase());
        }
        if (identityLocalId > 0) {
            IdentityDBModel itemByLocalId = AdapterRegistry.getInstance().getIdentityDBAdapter().getItemByLocalId(identityLocalId);
            item.setIdOnServer(itemByLocalId.getIdOnServer());
            item.setUpdatedAtTime(itemByLocalId.getUpdatedAtTime());
            item.setIdInDatabase(identityLocalId);
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        item.setVisible(true);
        return item;
    }

    public void setIdentity(long localId, Identity identity) {
        this.identityLocalId = localId;
        this.identity = identity;
    }

    private void updateForm() {
        if (isAdded()) {
            populateForm();
        }
    }

    public void populateForm() {
        if (identity != null) {
            setTitleText(identity.getTitle());
        }
        editorLayout.refreshFromConfig();
    }

    @Override
    protected void onSave() {
        if (editorLayout.isValid()) {
            IdentityDBModel identityDBModel = buildIdentityModel();
            // A repeat shows a dialog and leaves saving to its confirm button; otherwise the model
            // is saved at once.
            if (!checkRepeatAndWarn(identityDBModel, createOverwriteListener(identityDBModel))) {
                persistIdentity(identityDBModel);
            }
        }
    }

    @NonNull
    private DialogInterface.OnClickListener createOverwriteListener(final IdentityDBModel identityDBModel) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                persistIdentity(identityDBModel);
            }
        };
    }

    private boolean checkRepeatAndWarn(IdentityDBModel identityDBModel, DialogInterface.OnClickListener listener) {
        boolean isRepeat = AdapterRegistry.getInstance().getIdentityDBAdapter().checkOnRepeatInNotDeletedItems(identityDBModel);
        if (isRepeat) {
            RepeatDialog.showRepeatDialog(getActivity(), listener);
        }
        return isRepeat;
    }

    /**
     * A positive local id means an update (put), and anything else means a new item (post). The
     * screen is popped before the sync starts and before the event is posted.
     */
    private void persistIdentity(IdentityDBModel identityDBModel) {
        if (identityLocalId > 0) {
            AdapterRegistry.getInstance().getIdentityApiAdapter().putItem(identityDBModel);
        } else {
            AdapterRegistry.getInstance().getIdentityApiAdapter().postItem(identityDBModel);
        }
        getFragmentManager().popBackStack();
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
        EventBusHolder.getEventBus().post(new IdentitySavedEvent(identityDBModel.convertToIdentity()));
    }
}
