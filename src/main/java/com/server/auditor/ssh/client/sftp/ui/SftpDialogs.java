/*
 * Builds the SFTP screen's AlertDialogs: preferences, transfer-error prompts, simple prompts
 * chosen by a string resource id, a permissions and rename editor, and the SCP host chooser. The
 * permissions editor keeps its state in fields. bindPermissions fills the nine checkboxes and
 * octalText, and both PermissionsCheckListener and computeMode read them, so bindPermissions has
 * to run first. showScpDialog writes selectedUri and connection, and callers read them back
 * through getUri and getConnection once its listener fires. Both fields live on the instance and
 * persist across calls.
 */
package com.server.auditor.ssh.client.sftp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valmenex.terminal.transport.base.files.FileModel;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.transfer.SessionConnector;
import com.server.auditor.ssh.client.sftp.SftpFileSystemFragment;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.util.logging.AppLogger;

import java.net.URI;

public class SftpDialogs {

	/**
	 * SCP target chosen by showScpDialog or by its positive button. It stays null until one is
	 * chosen and is returned by getUri.
	 */
	private URI selectedUri;
	private Connection connection;
	/**
	 * Set by bindPermissions. It shows the octal mode and is refreshed on every checkbox toggle.
	 */
	private TextView octalText;
	private CheckBox ownerRead;
	private CheckBox groupRead;
	private CheckBox othersRead;
	private CheckBox ownerWrite;
	private CheckBox groupWrite;
	private CheckBox othersWrite;
	private CheckBox ownerExecute;
	private CheckBox groupExecute;
	private CheckBox othersExecute;
	/**
	 * Preference key holding the seek bar index into R.array.max_scp_size, not a size value.
	 */
	private String maxSizeKey = "Max_size_limit_scp";
	
	/**
	 * Does nothing when context is null. listener is called only on OK, and only if either
	 * checkbox differs from its stored value.
	 */
	public void showSettingsDialog(Context context, final OnClickListener listener){
		if(context != null){
			final SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setTitle(R.string.preferences);
			alertDialogBuilder.setCancelable(true);
			View customView = LayoutInflater.from(context).inflate(R.layout.sftp_settings, null);
			alertDialogBuilder.setView(customView);
			final CheckBox checkBoxHideFiles = (CheckBox) customView
					.findViewById(R.id.checkBox_hide_files);
			final CheckBox checkBoxHideInfo = (CheckBox) customView
					.findViewById(R.id.checkBox_hide_info);
			
			// Both flags default to true when never stored.
			checkBoxHideFiles.setChecked(preferences.getBoolean("show_hidden_settings", true));
			checkBoxHideInfo.setChecked(preferences.getBoolean("more_info_for_files", true));
			
			final String []sizes=context.getResources().getStringArray(R.array.max_scp_size);
			final TextView maxSizeTextView = (TextView) customView
					.findViewById(R.id.textViewMaxSize);
			final SeekBar maxSizeSeekBar = (SeekBar) customView
					.findViewById(R.id.seekBarMaxSize);
			
			// With max set to length - 1, progress can index sizes directly. For example, 5
			// entries give progress 0..4.
			maxSizeSeekBar.setMax(sizes.length - 1);
			maxSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Saved when the thumb is released, so this value persists even if the dialog
					// is later cancelled.
					preferences.edit().putInt(maxSizeKey,maxSizeSeekBar.getProgress()).commit();
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					maxSizeTextView.setText(sizes[progress]);
				}
			});
			// The listener is attached first, so setProgress updates the label. The label is still
			// set explicitly because setProgress to the current value (0) fires no change
			// callback. The default index is length/2, so 5 entries give index 2.
			maxSizeSeekBar.setProgress(preferences.getInt(maxSizeKey, sizes.length/2));
			maxSizeTextView.setText(sizes[preferences.getInt(maxSizeKey, sizes.length/2)]);
			
			alertDialogBuilder.setPositiveButton(R.string.ok, new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Writes both flags and notifies listener only when at least one checkbox
					// changed. An unchanged OK does nothing.
					if((preferences.getBoolean("show_hidden_settings",
							true) != checkBoxHideFiles.isChecked())
							|| (preferences.getBoolean("more_info_for_files", true) != checkBoxHideInfo.isChecked())){
						preferences.edit().putBoolean("show_hidden_settings",checkBoxHideFiles.isChecked()).putBoolean("more_info_for_files", checkBoxHideInfo.isChecked()).commit();						
						listener.onClick(dialog, which);
					}
				}
			});		
			// Cancel drops checkbox edits but not the max size already committed on release.
			alertDialogBuilder.setNegativeButton(R.string.cancel, null);	
						
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}
	
	/**
	 * Only logs when context is null. Otherwise it shows a non-cancelable dialog whose four custom
	 * buttons share one handler. That handler dismisses the dialog and then forwards the clicked
	 * View, so the caller tells the buttons apart by the view.
	 */
	public void showTransferErrorDialog(Context context, final android.view.View.OnClickListener listener, String logicalName, String remoteFileName, TransferAction action) {
		if(context == null){
			AppLogger.log("SFTP Dialog Helper", "showTransferErrorAlertDialog, context == null");
		}else{
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setTitle(R.string.sftp_error_dialog_title).setCancelable(false);
			View customView = LayoutInflater.from(context).inflate(R.layout.sftp_dialog_error_transfer, null);
			Button btnSkip = (Button) customView.findViewById(R.id.btnSkip);
			Button btnSkipAll = (Button) customView.findViewById(R.id.btnSkipAll);
			Button btnCancel = (Button) customView.findViewById(R.id.btnCancel);
			Button btnRetry = (Button) customView.findViewById(R.id.btnRetry);
			alertDialogBuilder.setView(customView);
			// The remove action gets its own message. Every other action uses the transfer
			// message. Both are formatted with logicalName and remoteFileName.
			if(action == TransferAction.remove){
				alertDialogBuilder.setMessage(context.getString(R.string.sftp_error_message_remove_file, logicalName, remoteFileName));
			}else{
				alertDialogBuilder.setMessage(context.getString(R.string.sftp_error_message_transfer_file, logicalName, remoteFileName));
			}
			final AlertDialog dialog = alertDialogBuilder.create();
			// Shown before the button handlers are attached. The shared handler captures this
			// instance in order to dismiss it.
			dialog.show();
			final android.view.View.OnClickListener clickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					dialog.dismiss();
					listener.onClick(v);
				}
			};
			btnSkip.setOnClickListener(clickListener);
			btnSkipAll.setOnClickListener(clickListener);
			btnRetry.setOnClickListener(clickListener);
			btnCancel.setOnClickListener(clickListener);
		}
	}
	
	/**
	 * res selects the dialog kind and also serves as its title or message. editText is used only
	 * for rename and new-folder, and customView for those two plus the temp-file and script kinds.
	 * An unknown res throws IllegalArgumentException before anything is shown. Otherwise the
	 * dialog is shown and returned.
	 */
	public Dialog createDialog(final SftpFileSystemFragment fragment, final int res, final OnClickListener listener, final EditText editText, View customView){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getActivity());
		switch (res){
		case R.string.sftp_new_folder_dialog_tile:
		case R.string.sftp_rename_dialog_title:
			alertDialogBuilder.setTitle(res);
			alertDialogBuilder.setView(customView);			
			alertDialogBuilder.setPositiveButton(R.string.ok, listener)
			.setNegativeButton(R.string.cancel, null);
			// Exists so the keyboard Done handler has a DialogInterface to pass to listener. The
			// dialog actually displayed is created from the builder at the end of the method.
			final AlertDialog alertDialog = alertDialogBuilder.create();
			editText.setSingleLine();
			editText.setImeActionLabel("Done",EditorInfo.IME_ACTION_DONE);
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Done is reported to listener as BUTTON_POSITIVE. Returning false leaves the
					// IME's own handling of the action in place.
					if(actionId == EditorInfo.IME_ACTION_DONE){
						listener.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
					}
					return false;
				}
			});
			
			switch (res){
			case R.string.sftp_rename_dialog_title:
				editText.setHint(R.string.hint_name);
				break;
			case R.string.sftp_new_folder_dialog_tile:
				editText.setHint(R.string.folder_name_hint);
				break;
			}		
			break;
			
		case R.string.sftp_delete_dialog_message:
			alertDialogBuilder.setIcon(R.drawable.ic_warning_grey600_36dp);
			alertDialogBuilder.setTitle(R.string.default_dialog_alert_title).setMessage(R.string.sftp_delete_dialog_message);			
			alertDialogBuilder.setPositiveButton(R.string.ok, listener)
			.setNegativeButton(R.string.cancel, null);
			break;
			
		// Has no dialog buttons and cannot be dismissed by back or outside touch, so any
		// interaction comes from customView.
		case R.string.sftp_local_temp_file_action:
			alertDialogBuilder.setTitle(R.string.default_dialog_alert_title).setMessage(R.string.sftp_local_temp_file_action)
			.setView(customView).setCancelable(false);
			break;
			
		case R.string.sftp_remote_file_action_title:
			alertDialogBuilder.setTitle(R.string.sftp_remote_file_action_title);
			alertDialogBuilder.setMessage(R.string.sftp_remote_file_action_message);
			alertDialogBuilder.setPositiveButton(R.string.sftp_positive_button_text, listener)
			.setNegativeButton(R.string.cancel, null);
			break;
			
		// Both buttons go to the same listener, which tells them apart by the which argument.
		case R.string.script:
			alertDialogBuilder.setTitle(R.string.script);
			alertDialogBuilder.setView(customView);
			alertDialogBuilder.setPositiveButton(R.string.put, listener)
			.setNegativeButton(R.string.cancel, listener);
			break;
			
		default:
			throw new IllegalArgumentException("'int res' param has no diclaration");
		}
		final AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
		return dialog;		
	}
	
	/**
	 * Shows the owner and group only when getPart(1) splits on single spaces into exactly three
	 * tokens, using tokens 1 and 2. Any other count, including one changed by doubled spaces,
	 * hides the ownership table.
	 */
	private void bindPermissions(final SftpFileSystemFragment fragment, final View dialogView, final FileModel fileModel) {

		final int permissions = fileModel.getPermissions(); 
		TextView ownerTextView = (TextView) dialogView.findViewById(R.id.owner_text);
		TextView groupTextView = (TextView) dialogView.findViewById(R.id.owner_group_text);
		octalText = (TextView) dialogView.findViewById(R.id.octal_text);
		TableLayout ownerLayout = (TableLayout) dialogView.findViewById(R.id.ownership_layout);
		
		final String infoLongUnix = fileModel.getPart(1);		
		String[] ownerGroup = infoLongUnix.split(" ");
		boolean havePosition = ownerGroup.length == 3; 
		if(havePosition){
			ownerTextView.setText(ownerGroup[1]);
			groupTextView.setText(ownerGroup[2]);
		}else{
			ownerLayout.setVisibility(View.GONE);
		}			
		ownerRead = (CheckBox) dialogView.findViewById(R.id.CheckBoxReadO);
		groupRead = (CheckBox) dialogView.findViewById(R.id.CheckBoxReadR);
		othersRead = (CheckBox) dialogView.findViewById(R.id.CheckBoxReadA);
		ownerWrite = (CheckBox) dialogView.findViewById(R.id.checkBoxWriteO);
		groupWrite = (CheckBox) dialogView.findViewById(R.id.checkBoxWriteR);
		othersWrite = (CheckBox) dialogView.findViewById(R.id.checkBoxWriteA);
		ownerExecute = (CheckBox) dialogView.findViewById(R.id.CheckBoxExeO);
		groupExecute = (CheckBox) dialogView.findViewById(R.id.CheckBoxExeR);
		othersExecute = (CheckBox) dialogView.findViewById(R.id.CheckBoxExeA);
		
		// When the connection id is 0, the group and others boxes are disabled. They are still set
		// from the mode bits and still counted by computeMode.
		if(fragment.getPresenter().getConnectionId() == 0){
			groupRead.setEnabled(false);
			othersRead.setEnabled(false);
			groupWrite.setEnabled(false);
			othersWrite.setEnabled(false);
			groupExecute.setEnabled(false);
			othersExecute.setEnabled(false);		
		}
		
		// Each box mirrors one mode bit. For example, 0754 gives owner rwx, group r-x and others
		// r--.
		ownerRead.setChecked((permissions & 0400) != 0);
		ownerWrite.setChecked((permissions & 0200) != 0);
		groupRead.setChecked((permissions & 0040) != 0);
		groupWrite.setChecked((permissions & 0020) != 0);
		othersRead.setChecked((permissions & 0004) != 0);
		othersWrite.setChecked((permissions & 0002) != 0);
		othersExecute.setChecked((permissions & 0001) != 0);
		ownerExecute.setChecked((permissions & 0100) != 0);
		groupExecute.setChecked((permissions & 0010) != 0);
		// Listeners are attached after the initial setChecked calls, so those calls trigger no
		// recalculation. The label is set once below instead.
		PermissionsCheckListener checkListener = new PermissionsCheckListener();
		ownerRead.setOnCheckedChangeListener(checkListener);
		ownerWrite.setOnCheckedChangeListener(checkListener);
		groupRead.setOnCheckedChangeListener(checkListener);
		groupWrite.setOnCheckedChangeListener(checkListener);
		othersRead.setOnCheckedChangeListener(checkListener);
		othersWrite.setOnCheckedChangeListener(checkListener);
		othersExecute.setOnCheckedChangeListener(checkListener);
		ownerExecute.setOnCheckedChangeListener(checkListener);
		groupExecute.setOnCheckedChangeListener(checkListener);
		// Masking with 0777 drops the file-type and special bits. For example, 0100644 is shown as
		// "644".
		octalText.setText(toOctal(permissions & 0777));		
	}
	
	/**
	 * Gives no leading zero and no padding: 0 becomes "0" and 044 becomes "44".
	 */
	private String toOctal(int permission){
		return Integer.toOctalString(permission);
	}
	

	private class PermissionsCheckListener implements CompoundButton.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			octalText.setText(toOctal(computeMode()));
		}		
	};
	
	/**
	 * Each flag is a distinct bit, so the sum equals a bitwise OR and never exceeds 0777. For
	 * example, owner rw, group r and others r give 0400+0200+0040+0004 = 0644 (420).
	 */
	private int computeMode(){
		int permission = 0;
		if(ownerRead.isChecked()){
			permission += 0400;
		}
		if(groupRead.isChecked()){
			permission += 0040;
		}
		if(othersRead.isChecked()){
			permission += 0004;
		}
		if(ownerWrite.isChecked()){
			permission += 0200;
		}
		if(groupWrite.isChecked()){
			permission += 0020;
		}
		if(othersWrite.isChecked()){
			permission += 0002;
		}
		if(ownerExecute.isChecked()){
			permission += 0100;
		}
		if(groupExecute.isChecked()){
			permission += 0010;
		}
		if(othersExecute.isChecked()){
			permission += 0001;
		}
		return permission;
	}
	
	/**
	 * On Save it sends the mode from computeMode and then the rename, both using the old name, so
	 * the mode change targets the file before it is renamed. Both calls are made even when nothing
	 * was edited.
	 */
	public void showPermissionsDialog(final SftpFileSystemFragment fragment, final FileModel fileModel){
		AlertDialog.Builder permissionsDialog  = new AlertDialog.Builder(fragment.getActivity());
		permissionsDialog.setTitle(R.string.permissions_title);
		LayoutInflater inflater = (LayoutInflater)fragment.getActivity().getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.permissions_dialog_table, null);

		final EditText nameEdit = (EditText)dialogView.findViewById(R.id.file_name);
	    nameEdit.setText(fileModel.getName());        
	    
	    // Must run before Save can be pressed, because computeMode reads the checkbox fields set
	    // there.
	    bindPermissions(fragment, dialogView, fileModel);
	    
	    dialogView.requestFocus();
	    
		permissionsDialog.setView(dialogView);
		permissionsDialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int permissions = computeMode();
				fragment.getPresenter().changePermissions(fileModel.getName(), permissions);
				fragment.getPresenter().rename(fileModel.getName(), nameEdit.getText().toString());
			}
		});
		permissionsDialog.setNegativeButton(R.string.cancel, null);
		permissionsDialog.show();
	}
	
	/**
	 * Rules in order of precedence: if the terminal's current URI matches a pane, that pane is
	 * chosen. If both panes share a URI, the first pane wins, overriding the previous rule. If
	 * nothing is chosen yet, the first pane with an active session is used, then the second.
	 * Whenever one of these rules chooses, the view two levels above rbFirst is hidden and the
	 * radio buttons decide nothing.
	 */
	public void showScpDialog(final SftpFileSystemFragment firsFragmentFileSystem, final OnClickListener listener, OnCancelListener cancelListener, final SftpFileSystemFragment secondFragmentFileSystem){
		
		final String message = firsFragmentFileSystem.getString(R.string.sftp_scp_dialog_message);
		View customView = View.inflate(firsFragmentFileSystem.getActivity(), R.layout.sftp_dialog_scp, null);
		TextView messageTextView = (TextView) customView.findViewById(R.id.textViewMessage);
		messageTextView.setText(message);	
		final RadioButton rbFirst = (RadioButton) customView.findViewById(R.id.radioFirstUri);
		final RadioButton rbSecond = (RadioButton) customView.findViewById(R.id.radioSecondUri);
		rbFirst.setText(firsFragmentFileSystem.getPresenter().getConnection().getUri().getAuthority());
		rbSecond.setText(secondFragmentFileSystem.getPresenter().getConnection().getUri().getAuthority());
		// Stays LOCAL_URI when the activity is not a TerminalActivity, which skips the matching
		// block below.
		URI currentUri = SessionConnector.LOCAL_URI;
		if(firsFragmentFileSystem.getActivity() instanceof TerminalActivity){
			currentUri = ((TerminalActivity)firsFragmentFileSystem.getActivity()).getCurrentUri();
		}
		if(!currentUri.equals(SessionConnector.LOCAL_URI)){
			if(currentUri.equals(firsFragmentFileSystem.getPresenter().getConnection().getUri())){
				connection = firsFragmentFileSystem.getPresenter().getConnection();
				selectedUri = currentUri;
				((View)rbFirst.getParent().getParent()).setVisibility(View.GONE);
			}else if(currentUri.equals(secondFragmentFileSystem.getPresenter().getConnection().getUri())){
				connection = secondFragmentFileSystem.getPresenter().getConnection();
				selectedUri = currentUri;
				((View)rbFirst.getParent().getParent()).setVisibility(View.GONE);
			}
		}
		if(firsFragmentFileSystem.getPresenter().getConnection().getUri().equals(secondFragmentFileSystem.getPresenter().getConnection().getUri())){
			connection = firsFragmentFileSystem.getPresenter().getConnection();
			selectedUri = firsFragmentFileSystem.getPresenter().getConnection().getUri();
			((View)rbFirst.getParent().getParent()).setVisibility(View.GONE);
		}
		// Also skipped if selectedUri is still set from an earlier call on this instance.
		if(selectedUri == null){
			if(firsFragmentFileSystem.getPresenter().getActiveSession() != null){
				connection = firsFragmentFileSystem.getPresenter().getConnection();
				selectedUri = firsFragmentFileSystem.getPresenter().getConnection().getUri();
				((View)rbFirst.getParent().getParent()).setVisibility(View.GONE);
			}else if(secondFragmentFileSystem.getPresenter().getActiveSession() != null){
				connection = secondFragmentFileSystem.getPresenter().getConnection();
				selectedUri = secondFragmentFileSystem.getPresenter().getConnection().getUri();
				((View)rbFirst.getParent().getParent()).setVisibility(View.GONE);
			}
		}
		// The positive button fills the choice from the radios only while selectedUri is null. If
		// rbFirst is not checked, which includes neither radio being checked, the second pane is
		// used. Every button is then forwarded to listener, which can read getUri and
		// getConnection.
		final OnClickListener listenerBtn = new OnClickListener() {	
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					if(selectedUri == null){
						if(rbFirst.isChecked()){
							selectedUri = firsFragmentFileSystem.getPresenter().getConnection().getUri();
							connection = firsFragmentFileSystem.getPresenter().getConnection();
						}else{
							selectedUri = secondFragmentFileSystem.getPresenter().getConnection().getUri();
							connection = secondFragmentFileSystem.getPresenter().getConnection();
						}
					}
					break;

				default:
					break;
				}				
				listener.onClick(dialog, which);
			}
		};
		
		// Back or outside-touch cancellation goes to cancelListener, not listener, so no choice is
		// made on that path.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(firsFragmentFileSystem.getActivity())
		.setTitle(R.string.sftp_scp_dialog_title).setView(customView)
		.setPositiveButton(R.string.sftp_scp_positive_button_text, listenerBtn)
        .setNegativeButton(R.string.sftp_scp_negative_button_text, listenerBtn)
        .setOnCancelListener(cancelListener);
		alertDialog.show();
	}
	
	public URI getUri(){
		return selectedUri;
	}
	
	public Connection getConnection(){
		return connection;
	}
	
	/**
	 * Selects which error message showTransferErrorDialog displays.
	 */
	public enum TransferAction{
		remove,
		transfer
	}
	
}
