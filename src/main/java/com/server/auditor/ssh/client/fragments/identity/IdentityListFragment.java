/*
 * Lists identities and SSH keys together in one grid, and routes edits, deletes, creation and key
 * exports. refreshItems puts all identities first and the stored keys after them, and the adapter
 * holds them as Identity and KeyGroupModel objects. Checked ids are used directly as adapter
 * positions. A key's sort index serves as its local database id, both for lookups and for the key
 * editor. Identity edits and deletes go to the inherited selectionListener, while key deletes go
 * to the SshKeyDeleter set through setSelectionManager. Actions that need storage permission keep
 * the key in pendingKey and resume in onRequestPermissionsResult, using request codes 10, 11 and
 * 12.
 */
package com.server.auditor.ssh.client.fragments.identity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters2.IdentityKeyAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.containers.BaseFabFragment;
import com.server.auditor.ssh.client.fragments.containers.BaseMenuGridFragment;
import com.server.auditor.ssh.client.fragments.sshkeys.SshKeyDeleter;
import com.server.auditor.ssh.client.keymanager.KeyGroupModel;
import com.server.auditor.ssh.client.keymanager.KeyImportDialog;
import com.server.auditor.ssh.client.keymanager.SshKeyGenActivity;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.keymanager.keyformat.KeyExporter;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.util.StoragePermissionHelper;

import java.util.ArrayList;
import java.util.List;

public class IdentityListFragment extends BaseMenuGridFragment {

    private SshKeyDeleter selectionManager;

    /**
     * Holds the key waiting for a storage permission answer; it is cleared after every permission
     * result.
     */
    private SshKeyDBModel pendingKey;

    public IdentityListFragment() {
        setEmptyTextResources(R.string.empty_text_ssh_identities, 0);
    }

    @Override
    protected String getScreenName() {
        return "identity_sort_type";
    }

    @Override
    protected void initFabs() {
        super.initFabs();
        addMenuButton(R.string.new_ssh_identity_menu_item, R.drawable.ic_floating_new_keychain_accent, new BaseFabFragment.FabActionListener() {
            @Override
            public void onActionSelected() {
                // Opens the edit path with id -1 instead of an existing identity's id.
                selectionListener.onEdit(-1);
            }
        });
        addMenuButton(R.string.paste_new_ssh_key, R.drawable.ic_floating_paste_key_accent, new BaseFabFragment.FabActionListener() {
            @Override
            public void onActionSelected() {
                // Paste opens the key editor with the action "new".
                Intent intent = new Intent(getActivity(), SshKeyManagerChangeActivity.class);
                intent.setAction("new");
                startActivityForResult(intent, 1105);
            }
        });
        addMenuButton(R.string.generate_new_ssh_key, R.drawable.ic_floating_generate_key_accent, new BaseFabFragment.FabActionListener() {
            @Override
            public void onActionSelected() {
                Intent intent = new Intent(getActivity(), SshKeyGenActivity.class);
                startActivity(intent);
            }
        });
        addMenuButton(R.string.import_key, R.drawable.ic_floating_import_key_accent, new BaseFabFragment.FabActionListener() {
            @Override
            public void onActionSelected() {
                // Import shows a dialog of import ways. Its smart search needs storage permission,
                // so without it a request is made under code 12 and onRequestPermissionsResult
                // resumes the search.
                KeyImportDialog dialog = new KeyImportDialog(getActivity(), IdentityListFragment.this);
                dialog.setSmartSearchListener(new KeyImportDialog.SmartSearchListener() {
                    @Override
                    public void onSmartSearchSelected() {
                        if (StoragePermissionHelper.hasStoragePermission(getActivity())) {
                            KeyImportDialog.searchAndImport(IdentityListFragment.this);
                        } else {
                            StoragePermissionHelper.requestStoragePermission(IdentityListFragment.this, 12);
                        }
                    }
                });
                dialog.showImportWayDialog();
            }
        });
        // The menu is revealed only after all four buttons are added.
        revealFabMenu();
    }

    @Override
    public int getSelectionMenuId() {
        return R.menu.identities_menu;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        super.onPrepareActionMode(mode, menu);
        // Edit is offered only when exactly one item is checked, and the individual-item group
        // only when that item is a KeyGroupModel.
        long[] itemIds = getCheckedIds();
        if (itemIds.length == 1) {
                Object item = getAdapter().getItem((int) itemIds[0]);
                menu.findItem(R.id.edit).setVisible(true);
                //for keygroup item visible
                menu.setGroupVisible(R.id.menu_group_individual, item instanceof KeyGroupModel);
        } else {
            menu.findItem(R.id.edit).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Shared actions are handled by the base class first.
        if (super.onActionItemClicked(mode, item)){
            return true;
        }
        // The first checked item is cast to KeyGroupModel, so this path expects one key to be
        // selected. The key row is loaded by its sort index into pendingKey, so a permission round
        // trip can finish the export.
        long[] itemIds = getCheckedIds();
        final KeyGroupModel keyGroupModel = (KeyGroupModel)(getAdapter().getItem((int) itemIds[0]));
        pendingKey = AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemByLocalId(keyGroupModel.getSortIndex());
        switch (item.getItemId()) {
            case R.id.export_to_file:
                // Without storage permission the export waits for the permission answer under code
                // 10 (code 11 for email).
                if (StoragePermissionHelper.hasStoragePermission(getActivity())) {
                    KeyExporter.uploadKey(getActivity(), pendingKey);
                } else {
                    StoragePermissionHelper.requestStoragePermission(this, 10);
                }
                break;
            case R.id.export_to_host:
                KeyExporter.startKeyActivity(getActivity(), pendingKey, keyGroupModel.getSortIndex());
                break;
            case R.id.export_via_email:
                if (StoragePermissionHelper.hasStoragePermission(getActivity())) {
                    KeyExporter.exportKey(getActivity(), pendingKey);
                } else {
                    StoragePermissionHelper.requestStoragePermission(this, 11);
                }
                break;
            default:
                // Unknown items return false before the selection is cleared.
                return false;
        }
        // Handled exports end the selection and the action mode, even while they still wait for
        // permission.
        clearSelection();
        mode.finish();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted first result resumes the action stored under the request code. pendingKey
        // is dropped either way, so any later result sees null.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 12:
                    KeyImportDialog.searchAndImport(this);
                    break;
                case 10:
                    KeyExporter.uploadKey(getActivity(), pendingKey);
                    break;
                case 11:
                    KeyExporter.exportKey(getActivity(), pendingKey);
                    break;
                default:
                    break;
            }
        }
        pendingKey = null;
    }

    @Override
    public void editSelectedItem() {
        // Does nothing unless exactly one item is checked. An identity goes to the edit listener
        // by its id, and a key goes to the key editor by its sort index.
        final long[] itemIds = getCheckedIds();
        if (itemIds != null && itemIds.length == 1) {
            Object item = getAdapter().getItem((int) itemIds[0]);
            if (item instanceof Identity) {
                selectionListener.onEdit((int) ((Identity) item).getId());
            } else {
                openKeyEditor(((KeyGroupModel)(getAdapter().getItem((int) itemIds[0]))).getSortIndex());
            }

        }
    }

    @Override
    public void deleteSelectedItems() {
        // The checked ids are read before the selection is cleared.
        final long[] itemIds = getCheckedIds();
        clearSelection();
        if (itemIds != null) {
            // Builds two arrays parallel to the selection, with -1 in each slot that holds the
            // other kind. For example, checked positions [0, 5] with an identity of id 7 at 0 and
            // a key at 5 give identities [7, -1] and keys [-1, 5].
            long[] identities = new long[itemIds.length];
            long[] keys = new long[itemIds.length];
            for (int i = 0; i < itemIds.length; i++) {
                identities[i] = -1;
                keys[i] = -1;
                int pos = (int) itemIds[i];
                Object obj= getAdapter().getItem(pos);
                if (obj instanceof Identity) {
                    Identity item = (Identity) obj;
                    identities[i] = item.getId();
                }
                else{
                    keys[i] = pos;
                }
            }
            // Keys are removed by adapter position first; the identities array handed to the
            // listener still holds its -1 placeholders.
            removeSelectedKeys(keys);
            selectionListener.onDelete(identities);
        }
    }

    @Override
    public void handleItemClick(int position) {
        // A tap edits right away: an identity by its id, a key by its position.
        if (getAdapter().getItem(position) instanceof Identity) {
            selectionListener.onEdit((int) ((Identity) getAdapter().getItem(position)).getId());
        } else {
            editKeyAt(position);
        }
    }

    public void setSelectionManager(SshKeyDeleter keyDeleter) {
        selectionManager = keyDeleter;
    }

    /**
     * The key is passed both as an object extra and by its index under "idOfKeyOfDataBase".
     */
    private void openKeyEditor(int position) {//position = sortIndex
        SshKeyDBModel key = AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemByLocalId(position);
        Intent intent = new Intent(getActivity(), SshKeyManagerChangeActivity.class);
        intent.setAction("edit");
        intent.putExtra("ssh_key_extra", key);
        intent.putExtra("idOfKeyOfDataBase", position);
        startActivity(intent);
    }

    private void removeSelectedKeys(long[] itemIds) {
        // Nothing happens without a SshKeyDeleter. With one, onKeyDeleted fires once after the
        // loop, even if every slot was -1.
        if (selectionManager != null && itemIds != null) {
            for (long id : itemIds) {
                if (id != -1) {
                    selectionManager.deleteKey((KeyGroupModel) getAdapter().getItem((int) id), false);//id is the adapter position of the key
                }
            }
            selectionManager.getCallback().onKeyDeleted();
        }
    }

    private void editKeyAt(int position) {
        openKeyEditor( ((KeyGroupModel) (getAdapter().getItem(position))).getSortIndex());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is reloaded on every start, including on return from the key and identity
        // screens opened here.
        refreshItems();
    }

    private void refreshItems() {
        // Identities are added before keys, which fixes where each kind sits in the adapter.
        List<KeyGroupModel> arrayKeys = AdapterRegistry.getInstance().getSshKeyDBAdapter().getStorageKeysItemListView();
        List<Object> arrayItems = new ArrayList<>();
        arrayItems.addAll(AdapterRegistry.getInstance().getIdentityDBAdapter().getItemsForBaseAdapter());
        arrayItems.addAll(arrayKeys);

        ((IdentityKeyAdapter) getAdapter()).setItems(arrayItems);
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for request 12 is forwarded, with its data, to the key editor under
        // the action "import".
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 12:
                    data.setClass(getActivity(), SshKeyManagerChangeActivity.class);
                    data.setAction("import");
                    startActivity(data);
                    break;
                default:
            }
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.ssh_identities;
    }
    @Override
    public int getIconRes() {
        return R.drawable.menu_keychain;
    }
}
