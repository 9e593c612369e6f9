/*
 * Lets the user import SSH private keys from external storage in one of two ways.
 * showImportWayDialog offers a file chooser activity or a storage-wide search; the search choice
 * is handed to the registered SmartSearchListener. searchAndImport runs SdCardKeyFinder behind a
 * progress dialog and passes the found paths to chooseKeysToImport, a checklist. One ticked key
 * opens the edit screen prefilled for import. Several keys are loaded and posted directly, then a
 * refresh broadcast and a full sync follow.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.dialog.ProgressDialogWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KeyImportDialog {

    public interface SmartSearchListener {
        void onSmartSearchSelected();
    }

    private final Fragment fragment;
    private Context context;

    /**
     * Index of the checked import option: 0 opens the file chooser, 1 means storage search. It
     * lives on the instance and starts at 0, so reopening the dialog preselects the last pick.
     */
    private int selectedWay;

    /**
     * Must be set before the user confirms the search option, because the OK handler calls it
     * directly.
     */
    private SmartSearchListener smartSearchListener;

    /**
     * context must be non-null. fragment may be null, but then context must be an Activity, since
     * the chooser is started from it.
     */
    public KeyImportDialog(Context context, Fragment fragment) {
        selectedWay = 0;
        if (context == null) throw new IllegalArgumentException("context is null");
        this.context = context;
        this.fragment = fragment;
    }

    public void showImportWayDialog() {
        // Both options read external storage, so when it is not mounted no dialog appears and only
        // a toast explains why.
        if (!isSdCardMounted()) {
            AnalyticsTracker.getInstance().sendEvent("Import Dialog Util", "Dialog Choose Way", "No sd card error", 0L);
            Toast.makeText(context, context.getString(R.string.sd_card_not_available), Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.dialog_import_way));
        builder.setSingleChoiceItems(new CharSequence[]{context.getString(R.string.import_file_manager),
                        context.getString(R.string.import_search_sd_card)}, selectedWay,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        selectedWay = i;
                    }
                });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                if (selectedWay == 0) {
                    AnalyticsTracker.getInstance().sendEvent("Keychain", "Key Imported", "from SD-card (File Manager)", 0L);
                    Intent intent = new Intent(context, SshKeyChooserActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    // The same request code is used whether the fragment or the activity starts
                    // the chooser, so whichever receives the result must handle it.
                    if (fragment == null) ((Activity)context).startActivityForResult(intent, 12);
                    else fragment.startActivityForResult(intent, 12);
                } else if (selectedWay == 1) {
                    AnalyticsTracker.getInstance().sendEvent("Keychain", "Key Imported", "from SD-card (Smart Search)", 0L);
                    smartSearchListener.onSmartSearchSelected();
                }

            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    public static void chooseKeysToImport(final Fragment fragment, final List<String> paths) {

        if (showErrorIfEmpty(fragment.getActivity(), paths)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

        builder.setTitle(fragment.getString(R.string.dialog_choose_key));

        // Paths are kept in tick order, and unticking removes them. For example, ticking path 2,
        // then path 0, then unticking 2 leaves only path 0.
        final List<String> selectedKeys = new ArrayList<>();
        boolean[] checkedItems = new boolean[paths.size()];
        builder.setMultiChoiceItems(paths.toArray(new CharSequence[paths.size()]), checkedItems,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked)
                            selectedKeys.add(paths.get(which));
                        else if (selectedKeys.contains(paths.get(which)))
                            selectedKeys.remove(paths.get(which));
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (!selectedKeys.isEmpty()) {
                    SshKeyLoader loader = new SshKeyLoader();
                    // A single key is not saved here. It is parcelled under "ssh_key_extra" and
                    // sent to the edit activity with action "import", and the result returns with
                    // request code 1105. Load failures are logged and shown as a toast.
                    if (selectedKeys.size() == 1) {
                        try {
                            SshKeyDBModel key = loader.loadKey(selectedKeys.get(0));
                            Intent intent = new Intent(fragment.getActivity(), SshKeyManagerChangeActivity.class);
                            intent.setAction("import");
                            Bundle extras = new Bundle();
                            extras.putParcelable("ssh_key_extra", key);
                            intent.putExtras(extras);
                            fragment.startActivityForResult(intent, 1105);
                        } catch (Throwable e) {
                            Crashlytics.logException(e);
                            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.import_failed), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Each key is saved without editing. loadKey labels a key by its path, so
                        // a path already stored under that label is skipped. A key that fails to
                        // load only prints a stack trace, and the rest still import.
                        for (String keyPath : selectedKeys) {
                            try {
                                SshKeyDBModel key = loader.loadKey(keyPath);
                                key.setDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                if (!AdapterRegistry.getInstance().getSshKeyDBAdapter().isSshKeyExists(key.getLabel()))
                                    AdapterRegistry.getInstance().getSshKeyApiAdapter().postItem(key);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // This runs after the loop whether or not any key was posted.
                        Intent intent = new Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
                        LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent);
                        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
                    }
                }
            }
        });

        builder.create().show();

    }

    /**
     * Returns true after a toast when there are no paths, so callers stop before building an empty
     * checklist.
     */
    private static boolean showErrorIfEmpty(Context context, List<String> paths) {
        if (paths.isEmpty()) {
            Toast.makeText(context,
                    context.getString(R.string.list_ssh_key_file_name_is_empty),
                    Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * Only the fully mounted state counts; a read-only mount returns false.
     */
    private boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public void setSmartSearchListener(SmartSearchListener smartSearchListener) {
        this.smartSearchListener = smartSearchListener;
    }

    /**
     * The progress dialog stays up until SdCardKeyFinder calls onSearchFinished from onPostExecute
     * on the main thread, which then shows the checklist.
     */
    public static void searchAndImport(final Fragment fragment) {
        final ProgressDialogWrapper progressDialog = new ProgressDialogWrapper(fragment.getActivity(), fragment.getString(R.string.searching_progress_dialog_message));
        progressDialog.show();
        SdCardKeyFinder finder = new SdCardKeyFinder();
        finder.setListener(new SdSearchListener() {
            @Override
            public void onSearchFinished(List<String> paths) {
                progressDialog.dismiss();
                chooseKeysToImport(fragment, paths);
            }
        });
        finder.startSearch();
    }
}
