/*
 * Handles a terminal view's selection menu actions: paste from the clipboard, copy to it, and open
 * the selected text as a web search. Each action reports completion to the optional
 * ActionListener. Copy and search also end the view's copy mode.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.menu.MenuActionListener;

public final class TerminalSelectionActions implements MenuActionListener
{
	private Context context;
	private ActionListener listener;
	private TerminalView terminalView;

	private ClipboardManager clipboard;

	public TerminalSelectionActions(Context context, TerminalView terminalView)
	{
		this.context = context;
		this.terminalView = terminalView;
		// Uses the older android.text ClipboardManager, which handles plain text.
		clipboard = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	public void onPaste()
	{
		String text;
		// An empty clipboard still ends the action, so the listener is notified either way; copy
		// mode is switched off before the text is pasted.
		if (clipboard.hasText())
		{
			text = clipboard.getText().toString();
			terminalView.setCopyMode(false);
			terminalView.pasteText(text);
		}
		
		notifyActionFinished();
	}

	@Override
	public void onCopy(int position, String text)
	{
		// copy
		if (!TextUtils.isEmpty(text))
		{
			// An empty or null selection skips the clipboard and the toast. The view is still
			// redrawn, the listener notified and copy mode left.
			clipboard.setText(text);
			Toast.makeText(context, context.getString(R.string.copy_finished), Toast.LENGTH_LONG).show();
		}
		
		// postInvalidate queues the redraw rather than drawing now.
		terminalView.postInvalidate();
		
		notifyActionFinished();
		
		terminalView.setCopyMode(false);
	}

	@Override
	public void onSearchGoogle(int position, String text)
	{
		// google
		if (!TextUtils.isEmpty(text))
		{
			try
			{
				// The text is URL-encoded so that spaces and symbols form a single query value. If
				// no app can handle the view intent, a toast is shown instead.
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/search?q=" + Uri.encode(text)));
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				e.printStackTrace();
				Toast.makeText(context, "You don't have any browsers", Toast.LENGTH_LONG).show();
			}
		}
		
		terminalView.postInvalidate();
		
		notifyActionFinished();
		
		terminalView.setCopyMode(false);
	}

	@Override
	public void onSearchServerFault(int position, String text)
	{
		// serverfault
		if (!TextUtils.isEmpty(text))
		{
			try
			{
				// Same flow as the Google search, against Server Fault's search.
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://serverfault.com/search?q=" + Uri.encode(text)));
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				e.printStackTrace();
				Toast.makeText(context, "You don't have any browsers", Toast.LENGTH_LONG).show();
			}
		}
		
		terminalView.postInvalidate();
		
		notifyActionFinished();
		
		terminalView.setCopyMode(false);
	}
	
	public void setListener(ActionListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * The listener is optional; with none set, the notification is dropped.
	 */
	private void notifyActionFinished()
	{
		if (listener != null)
		{
			listener.onActionFinished();
		}
	}
	
	public interface ActionListener
	{
		void onActionFinished();
	}
}
