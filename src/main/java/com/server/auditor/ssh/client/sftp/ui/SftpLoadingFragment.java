/*
 * Loading overlay shown over the SFTP file pane while a connection is made. show adds it to
 * sftp_file_system_frame_layout and hide removes it, and both execute the transaction immediately.
 * The "Cancelable", "Uri" and "ConnectionId" arguments set the label text, whether a tap cancels,
 * and which session events apply. The cancel listener runs on a tap when the overlay is
 * cancelable, and also when a matching FileSystem session event arrives on the event bus.
 */
package com.server.auditor.ssh.client.sftp.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.valmenex.terminal.sessiontype.SessionType;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.session.events.TerminalSessionEvent;
import com.server.auditor.ssh.client.util.EventBusHolder;

import org.greenrobot.eventbus.Subscribe;

public class SftpLoadingFragment extends Fragment{

	private Animation animation;
	/**
	 * Records whether show was requested. A fragment re-created by the system starts with false
	 * and removes itself in onStart.
	 */
	private boolean shown = false;
	private boolean cancelable =false;
	private long connectionId;
	private LoadingCancelListener cancelListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.sftp_loading_layout, null);	
		animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_in);
		TextView cancelTextView = (TextView) result.findViewById(R.id.textViewCancel);	
		String uri = null;
		if(getArguments() != null){
			cancelable = getArguments().getBoolean("Cancelable");
			uri = getArguments().getString("Uri");
			connectionId = getArguments().getLong("ConnectionId");
			if(cancelable){
				cancelTextView.setText(getString(R.string.sftp_connect_to_cancelable,uri));
			}else{
				cancelTextView.setText(getString(R.string.sftp_connect_to,uri));
			}
		}
		// Without a Uri the label's visibility is not changed, and the fade-in starts 500 ms
		// later.
		if (uri != null){
			cancelTextView .setVisibility(View.VISIBLE);
		}else{
			animation.setStartOffset(500);
		}
		result.setAnimation(animation);
		
		result.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A tap does nothing unless the Cancelable argument was true. Otherwise it
				// notifies the listener and then removes the overlay.
				if (cancelable){					
					if(cancelListener != null){
						cancelListener.onCancel();
					}
					hide(getFragmentManager());
				}
				
			}
		});
		
		// Registration is paired with unregistration in onDestroyView, following the view's
		// lifecycle.
		EventBusHolder.getEventBus().register(this);
		return result;
	}
	
	@Override
	public void onDestroyView() {
		EventBusHolder.getEventBus().unregister(this);
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		if(!shown){
			hide(getFragmentManager());
		}
		super.onStart();
	}
	
	public void show(FragmentManager fragmentManager) {
		// Guards against adding twice. Any exception is printed and swallowed, with shown already
		// set to true.
		if(!shown && !isAdded()){
			try{
				shown = true;
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.add(R.id.sftp_file_system_frame_layout, this);
				// commitAllowingStateLoss lets this run after state is saved.
				// executePendingTransactions makes isAdded true before show returns.
				fragmentTransaction.commitAllowingStateLoss();
				fragmentManager.executePendingTransactions();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	
	public void hide(FragmentManager fragmentManager) {
		// Cleared even when not yet added, so a later onStart still removes the fragment.
		shown = false;
		if(isAdded()){
			animation.cancel();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.remove(this);
			fragmentTransaction.commitAllowingStateLoss();
			fragmentManager.executePendingTransactions();
		}
	}
	
	public void setCancelListener(LoadingCancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}
	
	public interface LoadingCancelListener{
		public void onCancel();
	}
	
	@Subscribe
	public void onSessionDisconnected(TerminalSessionEvent sessionEvent) {
		// Reacts to any FileSystem TerminalSessionEvent whose localId, taken as a Long, equals
		// connectionId. It only notifies the listener and does not hide the overlay itself.
		if(sessionEvent.terminal == SessionType.FileSystem 
				&& Long.valueOf(sessionEvent.localId).equals(connectionId)
				&& cancelListener != null){
			cancelListener.onCancel();
		}
	}

}
