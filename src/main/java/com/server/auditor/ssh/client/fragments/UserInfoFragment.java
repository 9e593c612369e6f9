/*
 * Builds the account screen: subscription time remaining, last sync time, email verification, and
 * buttons for sync, data reload, cloud imports, password and username change, and logout.
 * onCreateView loads the default shared preferences first and then wires each section, because the
 * sync label and the subscription bar read those preferences right away. Sync and reload go
 * through the shared sync service helper and set a syncing flag that blocks further sync or reload
 * taps until stopSyncing clears it. A username change takes two steps: requestUsernameChange
 * remembers the name and shows a progress dialog, and onUsernameChangeResult closes that dialog
 * and applies the name on a 201 code.
 */
package com.server.auditor.ssh.client.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity;
import com.server.auditor.ssh.client.dialog.ConfirmationDialogs;
import com.server.auditor.ssh.client.dialog.ProgressDialogWrapper;
import com.server.auditor.ssh.client.fragments.base.LayoutUtils;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.util.EmailValidator;
import com.server.auditor.ssh.client.util.TimeUtils;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class UserInfoFragment extends Fragment implements TitleIconProvider {

	/**
	 * Both progress ranges are in thousandths of a day, the unit toDays produces: a 31-day month
	 * gives 31,000 and a 365-day year gives 365,000. They are computed once, when the class loads,
	 * from the calendar at that moment.
	 */
	private static final int monthProgressMax = Calendar.getInstance().getActualMaximum(Calendar.DATE) * 1000;
	private static final int yearProgressMax = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_YEAR) * 1000;

	private static final int CLOUD_SERVERS_IMPORTS_REQUEST_CODE = 457;

	private SharedPreferences preferences;
	private TextView syncTimeView;
	/**
	 * Set by startSyncing and cleared only by stopSyncing; while it is true, sync and reload taps
	 * are ignored.
	 */
	private boolean syncing;

	private ProgressDialogWrapper loadingDialog;
	/**
	 * Holds the name sent to the server so that onUsernameChangeResult can store it if the server
	 * reports success.
	 */
	private String pendingUsername;

	/**
	 * Parses a timestamp of the form year-month-day, a literal T, then hours:minutes:seconds with
	 * no zone suffix. It reads the value as GMT and returns epoch milliseconds; text that does not
	 * match throws ParseException.
	 */
	@SuppressLint("SimpleDateFormat")
	private static long parseGmtTime( String dateString ) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
		df.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
		return df.parse( dateString ).getTime();
	}

	@Override
	public int getTitleRes() {
		return R.string.user_info_title;
	}

	@Override
	public int getIconRes() {
		return R.drawable.menu_profile;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		super.onCreateView( inflater, container, savedInstanceState );

		// Makes the host container fill its parent before inflating; the container is dereferenced
		// here, so the fragment must be attached to a real container view.
		final ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
		layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		container.setLayoutParams( layoutParams );

		final View view = inflater.inflate( R.layout.user_info_fragment, container, false );
		// The preferences must be loaded before the bind calls below, because bindSyncTime and
		// setupSubscriptionInfo read them immediately.
		preferences = PreferenceManager.getDefaultSharedPreferences( getActivity().getApplicationContext() );
		bindEmailVerification( inflater, view );
		bindSyncTime( view );
		bindSyncButton( view );
		bindAwsImport( view );
		bindDigitalOceanImport( view );
		setupSubscriptionInfo( view );
		bindChangePasswordButton( view );
		bindLogoutButton( view );
		bindReloadButton( view );

		LayoutUtils.applyFadeInAnimation( view );
		// The screen name sent to analytics is the same string resource used as the title.
		AnalyticsTracker.getInstance().sendScreen(getResources().getString(getTitleRes()));
		return view;
	}

	private void bindReloadButton( View view ) {
		Button reloadButton = (Button)view.findViewById( R.id.reloadButton );
		reloadButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// The tap does nothing while a sync or reload is running, and also does nothing
				// when sync is disabled for the account.
				if ( !isSyncing() && SessionStorage.getInstance().isSyncEnabled() ) {
					reloadData();
				}
			}
		} );
	}

	private void bindLogoutButton( View view ) {
		Button logOutButton = (Button)view.findViewById( R.id.buttonLogout );

		logOutButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				confirmLogout();
			}
		} );
	}

	private void bindChangePasswordButton( View view ) {
		Button changePasswordButton = (Button)view.findViewById( R.id.buttonChangePassword );

		// The password button appears only when sync is enabled; otherwise GONE removes it from
		// the layout entirely.
		if( SessionStorage.getInstance().isSyncEnabled() ) {
			changePasswordButton.setVisibility( View.VISIBLE );
			changePasswordButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					openChangePassword();
				}
			} );
		}else{
			changePasswordButton.setVisibility( View.GONE );
		}
	}

	/**
	 * Computes the remaining subscription time from the stored expiry time and server time, both
	 * GMT strings, and shows it as a progress bar plus a label. The clickable upgrade row is shown
	 * only after the subscription has expired.
	 */
	public void setupSubscriptionInfo( View view ) {
		final TextView textView;
		final long servTimeInMil;
		long subsValidPlanTimeInMil = 0;

		final View subsButLLay = view.findViewById( R.id.subsButtonsLinLay );
		subsButLLay.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				Intent goProFragment = new Intent();
				goProFragment.setClass( getActivity(), SshNavigationDrawerActivity.class );
				goProFragment.setAction( "action_open_pro" );
				startActivity( goProFragment );
			}
		} );

		ProgressBar pBarSubscript = (ProgressBar)view.findViewById( R.id.progressBarSubscript );
		pBarSubscript.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				AnalyticsTracker.getInstance().sendEvent("Account", "Item Clicked", "Progress bar", 0);
			}
		});

		textView = (TextView)view.findViewById( R.id.textViewToday );
		textView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				AnalyticsTracker.getInstance().sendEvent("Account", "Item Clicked", "Time before renewal", 0);
			}
		} );

		// An empty string means the value was never stored in the default preferences.
		final String subsValidPlanTime = preferences.getString( "SA_SUB_VALID", "" );
		final String servTime = preferences.getString( "SA_SERV_TIME", "" );

		if ( !TextUtils.isEmpty( subsValidPlanTime ) ) {
			textView.setVisibility( View.VISIBLE );
			// With no stored server time, the device clock gives the current time. If either parse
			// fails, the remaining time stays 0 and is shown as no days left.
			if ( TextUtils.isEmpty( servTime ) ) {
				try {
					servTimeInMil = System.currentTimeMillis();
					subsValidPlanTimeInMil = parseGmtTime( subsValidPlanTime ) - servTimeInMil;
				} catch ( ParseException e ) {
					e.printStackTrace();
				}
			} else {
				try {
					subsValidPlanTimeInMil = parseGmtTime( subsValidPlanTime ) - parseGmtTime( servTime );
				} catch ( ParseException e ) {
					e.printStackTrace();
				}
			}
			// Example: 10.5 days left is 907,200,000 ms, which gives 10,500 here.
			long days = toDays( subsValidPlanTimeInMil );
			// A remaining time of up to one day past the month length uses the month scale, and
			// anything longer uses the year scale. In a 31-day month, 10,500 is below 32,000, so
			// the max is 31,000 and the progress is 31,000 - 10,500 = 20,500. The bar fills as
			// renewal nears.
			if ( days < monthProgressMax + 1000 )
				pBarSubscript.setMax( monthProgressMax );
			else pBarSubscript.setMax( yearProgressMax );
			pBarSubscript.setProgress( (int)( pBarSubscript.getMax() - days ) );

			// Integer division truncates, so 10,500 gives 10 days. Anything under 2,000, including
			// the 0 left by a failed parse, falls into the one-day label.
			int daysLeft = (int)( days / 1000 );
			textView.setTextColor( getResources().getColor( R.color.primary_text ) );
			subsButLLay.setVisibility( View.GONE );
			if ( daysLeft > 1 ) {
				String textLabel = getString( R.string.days_before_renewal );
				textView.setText( String.format( textLabel, daysLeft ) );
			} else textView.setText( R.string.one_day_before_renewal );
			// A negative remaining time replaces the label just set with the expired text in red
			// and shows the upgrade row. Only a non-negative time switches the bar to determinate.
			if ( days < 0 ) {
				textView.setTextColor( Color.RED );
				textView.setText( R.string.expired );
				subsButLLay.setVisibility( View.VISIBLE );
			} else pBarSubscript.setIndeterminate( false );
		} else {
			// With no stored expiry time, the label is hidden but keeps its space, and the bar
			// spins indeterminately.
			textView.setVisibility( View.INVISIBLE );
			pBarSubscript.setIndeterminate( true );
		}
	}

	private void bindSyncButton( View rootView ) {
		View syncLinLay = rootView.findViewById( R.id.syncLinLay );
		syncLinLay.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				syncNow();
			}
		} );
	}

	private void bindSyncTime( View rootView ) {
		syncTimeView = (TextView)rootView.findViewById( R.id.syncTimeTextView );
		updateSyncTimeText();
	}

	private void bindAwsImport( View rootView ){
		View importAWSLinLay = rootView.findViewById( R.id.importAWSLinLay );
		importAWSLinLay.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				if ( SessionStorage.getInstance().isSyncEnabled() ) {
					importAws();
				} else {
					openGoPro();
				}
			}
		} );
	}

	private void bindDigitalOceanImport( View rootView ){
		View importDigitalOLinLay = rootView.findViewById( R.id.importDigitalOceanLinLay );
		importDigitalOLinLay.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				if ( SessionStorage.getInstance().isSyncEnabled() ) {
					importDigitalOcean();
				} else {
					openGoPro();
				}
			}
		} );
	}

	/**
	 * Shows verified or not verified based on the session's keep-logged-in flag. A disabled layout
	 * gets no clicks, so the verification dialog can only be opened in the not-verified state.
	 * Also wires the change-username button, which passes the inflater on for the dialog layout.
	 */
	private void bindEmailVerification( final LayoutInflater inflater, View view ) {
		final View verifyEmailLayout = view.findViewById( R.id.verifyEmailLayout );
		final TextView verifyEmailView = (TextView)view.findViewById( R.id.verifyEmail );

		if( SessionStorage.getInstance().isKeepLoggedIn() ) {
			verifyEmailView.setText( R.string.verified );
			verifyEmailLayout.setEnabled( false );
		}else {
			verifyEmailView.setText( R.string.not_verified );
			verifyEmailLayout.setEnabled( true );
		}

		verifyEmailLayout.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( final View v ) {
				// Disables the tapped view for 10 seconds, so repeated taps in that time cannot
				// stack up dialogs or verification requests. The Handler posts the re-enable back
				// to the thread that created it.
				v.setEnabled( false );
				new Handler().postDelayed( new Runnable() {
					@Override
					public void run() {
						v.setEnabled( true );
					}
				}, 10000 );
				final AlertDialog.Builder dialog = new AlertDialog.Builder( getActivity() );

				dialog.setTitle( R.string.email_verification )
						.setMessage( R.string.send_email_dialog_message )
						.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialogInterface, int i ) {
								AdapterRegistry.getInstance()
										.getSyncServiceHelper()
										.requestVerifyEmail();
								dialogInterface.dismiss();
							}
						} )
						.setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialogInterface, int i ) {
								dialogInterface.dismiss();
							}
						} );
				dialog.create().show();
			}
		} );

		Button changeUsernameButton = (Button)view.findViewById( R.id.buttonChangeUsername );
		changeUsernameButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				showChangeUsernameDialog( inflater );
			}
		} );
	}

	/**
	 * Builds a dialog with one text field; the new username must pass email validation.
	 */
	private void showChangeUsernameDialog( LayoutInflater inflater ) {
		AnalyticsTracker.getInstance().sendEvent( "Account", "Item Clicked", "Change username button", 0);
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		LinearLayout layout = (LinearLayout)inflater.inflate( R.layout.edit_text_dialog, null );

		final MaterialEditText editText = (MaterialEditText)layout.findViewById( R.id.editTextDialog );

		editText.setHint( R.string.change_user_dialog_text_hint );
		final MaterialEditTextValidator editTextValidator = new MaterialEditTextValidator( editText );

		AlertDialog.Builder resetXoDeviceDialogBuilder = builder
				.setTitle( R.string.change_user_dialog_title )
				.setIcon( R.drawable.ic_warning_grey600_36dp )
				.setMessage( R.string.change_username_messsage )
				.setView( layout )
				.setPositiveButton( R.string.ok, null )
				.setNegativeButton( R.string.cancel, null );


		final AlertDialog dialog = resetXoDeviceDialogBuilder.create();

		// The positive button's listener is replaced after show(), because AlertDialog creates its
		// buttons only then. A builder listener would dismiss the dialog even on invalid input,
		// while this one dismisses it only after validation passes.
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if( validateUsername( editTextValidator ) ) {
					final String newUsername = editText.getText().toString().trim();
					pendingUsername = newUsername;
					requestUsernameChange( newUsername );
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * The server's answer arrives later through onUsernameChangeResult, which dismisses the
	 * progress dialog created here, so that method must only run after this one.
	 */
	private void requestUsernameChange( String newUsername ) {
		AdapterRegistry.getInstance().getSyncServiceHelper().requestChangeUsername( newUsername );
		loadingDialog = new ProgressDialogWrapper( getActivity(), "Loading… Please wait." );
		loadingDialog.show();
	}

	private boolean validateUsername( MaterialEditTextValidator editTextValidator ) {
		// The host activity must be an SshBaseFragmentActivity, since it is cast here. With no
		// network, a toast is shown and the field is not validated at all.
		if ( !((SshBaseFragmentActivity)getActivity()).isNetworkAvailable() ) {
			Toast.makeText( getActivity(), R.string.toast_internet_available, Toast.LENGTH_SHORT ).show();
			return false;
		}

		// Valid means non-empty and accepted by EmailValidator; on failure, the validator attaches
		// the incorrect-format error resource to the field.
		return editTextValidator.validateResource( R.string.error_incorrect_format, new Validator<String>() {
			@Override
			public boolean isValid( String o ) {
				return !TextUtils.isEmpty( o ) && EmailValidator.isValidEmail( o );
			}
		} );
	}

	/**
	 * Any code other than 201 counts as failure and leaves the stored username unchanged. On
	 * success, the API key is updated in memory first and then written to the shared preferences
	 * so the change persists.
	 */
	public void onUsernameChangeResult( int code ) {
		loadingDialog.dismiss();

		if( code == 201 ) {
			SessionStorage.getInstance().getApiKey().setUsername( pendingUsername );

			SharedPreferences sharedPreferences = AdapterRegistry.getInstance().getSharedPreferences();
			SessionStorage.getInstance().getApiKey().saveToPreferences( sharedPreferences.edit() ).apply();

			Toast.makeText( getActivity(), getString( R.string.username_change_succes ), Toast.LENGTH_LONG ).show();
		}else{
			Toast.makeText( getActivity(), getString( R.string.username_change_fail ), Toast.LENGTH_LONG ).show();
		}
	}

	// milliseconds to thousandths of a day
	private long toDays( long progress ) {
		// Dividing by 86,400 turns milliseconds into thousandths of a day, since a day is
		// 86,400,000 ms: 2.5 days, or 216,000,000 ms, gives 2,500. Negative input stays negative,
		// which is how setupSubscriptionInfo detects expiry.
		return progress / 60 / 60 / 24;
	}

	/**
	 * The same listener handles both buttons. Only the positive button starts
	 * ChangePasswordActivity with the logout action and pops the activity's back stack; both
	 * buttons then close the dialog.
	 */
	private void confirmLogout() {
		final AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		ConfirmationDialogs confirmLogout = new ConfirmationDialogs( builder );
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialogInterface, int which ) {
				if ( which == DialogInterface.BUTTON_POSITIVE ) {
					Intent intent = new Intent( getActivity(), ChangePasswordActivity.class );
					intent.setAction( "logout_action" );
					startActivity( intent );
					getActivity().getSupportFragmentManager().popBackStack();
				}
				dialogInterface.cancel();
				dialogInterface.dismiss();
			}
		};
		confirmLogout.logoutDialog().setPositiveButton( R.string.ok, onClickListener ).
				setNegativeButton( R.string.cancel, onClickListener ).create().show();
		AnalyticsTracker.getInstance().sendEvent( "Account", "Item Clicked", "Logout", 0 );
	}

	private void openChangePassword() {
		AnalyticsTracker.getInstance().sendEvent("Account", "Item Clicked", "Change password button", 0);
		Intent intent = new Intent( getActivity(), ChangePasswordActivity.class );
		intent.setAction( "change_password_action" );
		startActivity( intent );
	}

	/**
	 * Every tap is logged, even ignored ones. A tap during a running sync does nothing, and with
	 * sync disabled the pro screen opens instead. startSyncing runs before the request so the
	 * label switches to in-progress at once.
	 */
	private void syncNow() {
		AnalyticsTracker.getInstance()
				.sendEvent( "Account", "Item Clicked", "Sync Button", 0 );
		if( !isSyncing() ) {
			if ( SessionStorage.getInstance().isSyncEnabled() ) {
				startSyncing();
				AdapterRegistry.getInstance()
						.getSyncServiceHelper()
						.startFullSync();
			} else {
				openGoPro();
			}
		}
	}

	private void openGoPro() {
		AnalyticsTracker.getInstance().
				sendEvent( "Account",
						"Select Item Navigation Drawer",
                        "Go Pro", 0 );
		Intent goProFragment = new Intent();
		goProFragment.setClass( getActivity(), SshNavigationDrawerActivity.class );
		goProFragment.setAction( "action_open_pro" );
		startActivity( goProFragment );
	}

	/**
	 * Both imports share one request code, so onActivityResult handles their results the same way.
	 */
	private void importAws() {
		Intent goCloudServers = new Intent(getContext(), CloudServersActivity.class);
		goCloudServers.setAction( "action_aws" );
		startActivityForResult( goCloudServers, CLOUD_SERVERS_IMPORTS_REQUEST_CODE );
	}

	private void importDigitalOcean() {
		Intent goCloudServers = new Intent(getContext(), CloudServersActivity.class);
		goCloudServers.setAction( "action_do" );
		startActivityForResult( goCloudServers, CLOUD_SERVERS_IMPORTS_REQUEST_CODE );
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful import shows its "message" extra in a snackbar, and only while this
		// fragment still has a view.
		if(requestCode == CLOUD_SERVERS_IMPORTS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			final String message = data.getStringExtra("message");
			if (getView() != null) {
				Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
			}
		}
	}

	private void reloadData() {
		AnalyticsTracker.getInstance().sendEvent("Account", "Item Clicked", "Reload data", 0);
		startSyncing();
		AdapterRegistry.getInstance().getSyncServiceHelper().reloadAllData();
	}

	public void startSyncing() {
		syncing = true;
		updateSyncTimeText();
	}

	public void stopSyncing() {
		syncing = false;
		updateSyncTimeText();
	}

	private void updateSyncTimeText() {
		// Returns early when the label is not yet bound or the fragment has no activity, since
		// getString needs an attached activity. It is called from bindSyncTime and from both sync
		// state changes.
		if (syncTimeView == null || getActivity() == null) {
			return;
		}

		if (isSyncing()) {
			syncTimeView.setText(R.string.sync_in_prog);
		} else {
			// When not syncing, the label shows the stored last sync time, formatted by TimeUtils,
			// or the no-sync text if no time was ever recorded.
			String lastSyncDateTime = preferences.getString("last_sync_datetime", "");

			if (TextUtils.isEmpty(lastSyncDateTime)) {
				syncTimeView.setText(R.string.no_sync);
			} else {
				syncTimeView.setText(String.format(getString(R.string.last_sync), TimeUtils.formatLastSyncTime(lastSyncDateTime)));
			}
		}
	}

	private boolean isSyncing() {
		return syncing;
	}
}
